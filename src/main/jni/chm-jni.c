/*
 * chm-jni: the natives of ChmNativeReader, over chmlib (one open book at a time), and those of
 * TxtBookReader, which cut a text file into pages of a number of lines.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <chm_lib.h>

static struct chmFile *chm = NULL;

JNIEXPORT void JNICALL Java_org_welbeza_android_chmlib_ChmNativeReader_openFile(JNIEnv *env, jobject obj, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    if (chm != NULL)
        chm_close(chm);
    chm = chm_open(name);
    (*env)->ReleaseStringUTFChars(env, path, name);
}

JNIEXPORT void JNICALL Java_org_welbeza_android_chmlib_ChmNativeReader_closeFile(JNIEnv *env, jobject obj)
{
    if (chm != NULL)
        chm_close(chm);
    chm = NULL;
}

/* The bytes of the object named like "/index.htm", or null when it is absent. */
JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_chmlib_ChmNativeReader_getFileContent(JNIEnv *env, jobject obj, jstring objectName)
{
    struct chmUnitInfo ui;
    jbyteArray result = NULL;
    const char *name;
    if (chm == NULL || objectName == NULL)
        return NULL;
    name = (*env)->GetStringUTFChars(env, objectName, NULL);
    if (chm_resolve_object(chm, name, &ui) == CHM_RESOLVE_SUCCESS) {
        unsigned char *buffer = malloc(ui.length + 1);
        LONGINT64 length = buffer ? chm_retrieve_object(chm, &ui, buffer, 0, ui.length) : -1;
        if (length >= 0) {
            result = (*env)->NewByteArray(env, (jsize) length);
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (jbyte *) buffer);
        }
        free(buffer);
    }
    (*env)->ReleaseStringUTFChars(env, objectName, name);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_chmlib_ChmNativeReader_getTocXML(JNIEnv *env, jobject obj, jstring objectName)
{
    return Java_org_welbeza_android_chmlib_ChmNativeReader_getFileContent(env, obj, objectName);
}

struct file_list {
    char **names;
    int count;
    int capacity;
};

static int add_file(struct chmFile *h, struct chmUnitInfo *ui, void *context)
{
    struct file_list *list = context;
    if (list->count == list->capacity) {
        list->capacity = list->capacity ? list->capacity * 2 : 64;
        list->names = realloc(list->names, list->capacity * sizeof(char *));
    }
    list->names[list->count++] = strdup(ui->path[0] == '/' ? ui->path + 1 : ui->path);
    return CHM_ENUMERATOR_CONTINUE;
}

/* The book's normal files, named without the leading "/". */
JNIEXPORT jobjectArray JNICALL Java_org_welbeza_android_chmlib_ChmNativeReader_getFileList(JNIEnv *env, jobject obj)
{
    struct file_list list = { NULL, 0, 0 };
    jobjectArray result;
    int i;
    if (chm != NULL)
        chm_enumerate(chm, CHM_ENUMERATE_NORMAL | CHM_ENUMERATE_FILES, add_file, &list);
    result = (*env)->NewObjectArray(env, list.count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < list.count; i++) {
        jstring name = (*env)->NewStringUTF(env, list.names[i]);
        (*env)->SetObjectArrayElement(env, result, i, name);
        (*env)->DeleteLocalRef(env, name);
        free(list.names[i]);
    }
    free(list.names);
    return result;
}

/* Text pages: pageStarts[i] is the byte offset where page i + 1 starts. */
static long *pageStarts = NULL;
static int pageTotal = 0;
static long fileSize = 0;

JNIEXPORT jstring JNICALL Java_org_welbeza_android_bookreader_TxtBookReader_parseTxt(JNIEnv *env, jobject obj, jstring path, jint blockSize, jint linesPerPage)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    char *block;
    int capacity = 64, lines = 0, newPage = 1;
    size_t n, i;
    long offset = 0;
    (*env)->ReleaseStringUTFChars(env, path, name);
    pageTotal = 0;
    fileSize = 0;
    if (file == NULL)
        return (*env)->NewStringUTF(env, "Can't open the file");
    block = malloc(blockSize);
    free(pageStarts);
    pageStarts = malloc(capacity * sizeof(long));
    if (block == NULL || pageStarts == NULL) {
        fclose(file);
        free(block);
        return (*env)->NewStringUTF(env, "Out of memory");
    }
    while ((n = fread(block, 1, blockSize, file)) > 0) {
        for (i = 0; i < n; i++) {
            if (newPage) {
                newPage = 0;
                if (pageTotal == capacity) {
                    capacity *= 2;
                    pageStarts = realloc(pageStarts, capacity * sizeof(long));
                }
                pageStarts[pageTotal++] = offset + i;
            }
            if (block[i] == '\n' && ++lines == linesPerPage) {
                lines = 0;
                newPage = 1;
            }
        }
        offset += n;
    }
    fileSize = offset;
    fclose(file);
    free(block);
    return NULL;
}

JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_TxtBookReader_getPageTotal(JNIEnv *env, jobject obj)
{
    return pageTotal;
}

/* The bytes of page pageNumber (1-based), or null outside 1..total. */
JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_bookreader_TxtBookReader_getPage(JNIEnv *env, jobject obj, jstring path, jint pageNumber)
{
    const char *name;
    FILE *file;
    long start, length;
    char *buffer;
    jbyteArray result = NULL;
    if (pageNumber < 1 || pageNumber > pageTotal)
        return NULL;
    start = pageStarts[pageNumber - 1];
    length = (pageNumber < pageTotal ? pageStarts[pageNumber] : fileSize) - start;
    name = (*env)->GetStringUTFChars(env, path, NULL);
    file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL)
        return NULL;
    buffer = malloc(length);
    if (buffer != NULL && fseek(file, start, SEEK_SET) == 0 && fread(buffer, 1, length, file) == (size_t) length) {
        result = (*env)->NewByteArray(env, length);
        (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *) buffer);
    }
    free(buffer);
    fclose(file);
    return result;
}
