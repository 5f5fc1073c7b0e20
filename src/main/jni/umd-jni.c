/*
 * umd-jni: the natives of UMDBookReader. Parses a UMD file's function blocks ('#') and data
 * blocks ('$'): the book's fields, chapter offsets and titles, content blocks and cover.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct span {
    unsigned int id;
    long offset;
    long length;
};

static unsigned char *umd = NULL;      /* the whole file */
static struct span fields[10];         /* function types 0x02..0x09: title .. vendor */
static int bookType = 0;
static unsigned int contentLength = 0;
static struct span chapterOffsets, chapterTitles, contentIndex, cover;
static struct span *blocks = NULL;     /* the data blocks that no function block claims */
static int blockCount = 0;

static unsigned int u32(long pos)
{
    return umd[pos] | umd[pos + 1] << 8 | umd[pos + 2] << 16 | (unsigned int) umd[pos + 3] << 24;
}

static void reset(void)
{
    free(umd);
    free(blocks);
    umd = NULL;
    blocks = NULL;
    blockCount = 0;
    bookType = 0;
    contentLength = 0;
    memset(fields, 0, sizeof(fields));
    memset(&chapterOffsets, 0, sizeof(struct span));
    memset(&chapterTitles, 0, sizeof(struct span));
    memset(&contentIndex, 0, sizeof(struct span));
    memset(&cover, 0, sizeof(struct span));
}

static long parse(const char *path)
{
    FILE *file = fopen(path, "rb");
    long size, pos = 4;
    struct span *claim = NULL; /* where the next data block goes, when a function block asked */
    if (file == NULL)
        return -1;
    fseek(file, 0, SEEK_END);
    size = ftell(file);
    rewind(file);
    umd = malloc(size > 0 ? size : 1);
    if (umd == NULL || fread(umd, 1, size, file) != (size_t) size || size < 4
            || memcmp(umd, "\x89\x9b\x9a\xde", 4) != 0) {
        fclose(file);
        return -1;
    }
    fclose(file);
    blocks = malloc(sizeof(struct span) * (size / 9 + 1));
    while (pos < size) {
        if (umd[pos] == '#' && pos + 5 <= size) {
            int type = umd[pos + 1] | umd[pos + 2] << 8;
            long length = umd[pos + 4], data = pos + 5;
            if (length < 5 || pos + length > size)
                return -1;
            if (type == 0x01 && length > 5)
                bookType = umd[data];
            else if (type >= 0x02 && type <= 0x09) {
                fields[type].offset = data;
                fields[type].length = length - 5;
            } else if (type == 0x0B && length >= 9)
                contentLength = u32(data);
            else if (type == 0x83)
                claim = &chapterOffsets;
            else if (type == 0x84)
                claim = &chapterTitles;
            else if (type == 0x81)
                claim = &contentIndex;
            else if (type == 0x82)
                claim = &cover;
            else if (type == 0x87)
                claim = &fields[0]; /* page offsets for one screen size: not needed */
            pos += length;
        } else if (umd[pos] == '$' && pos + 9 <= size) {
            struct span block = { u32(pos + 1), pos + 9, (long) u32(pos + 5) - 9 };
            if (block.length < 0 || block.offset + block.length > size)
                return -1;
            if (claim != NULL)
                *claim = block;
            else
                blocks[blockCount++] = block;
            claim = NULL;
            pos = block.offset + block.length;
        } else
            return -1;
    }
    if (contentIndex.length > 0) {
        /* the index lists the content blocks' ids in reading order */
        int count = contentIndex.length / 4, i, j, found = 0;
        struct span *ordered = malloc(sizeof(struct span) * (count + 1));
        for (i = 0; i < count; i++)
            for (j = 0; j < blockCount; j++)
                if (blocks[j].id == u32(contentIndex.offset + 4 * i)) {
                    ordered[found++] = blocks[j];
                    break;
                }
        free(blocks);
        blocks = ordered;
        blockCount = found;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_parseUMDFile(JNIEnv *env, jobject obj, jstring path)
{
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    long result;
    reset();
    result = parse(name);
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (result != 0)
        reset();
    return (jint) result;
}

static jbyteArray bytes(JNIEnv *env, struct span s)
{
    jbyteArray array = (*env)->NewByteArray(env, s.length);
    if (s.length > 0)
        (*env)->SetByteArrayRegion(env, array, 0, s.length, (jbyte *) umd + s.offset);
    return array;
}

/* The raw UTF-16LE text of a field, empty when the book has none. */
#define FIELD(method, type) \
    JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_##method(JNIEnv *env, jobject obj) \
    { \
        return bytes(env, fields[type]); \
    }

FIELD(getTitle, 0x02)
FIELD(getAuthor, 0x03)
FIELD(getPublishYear, 0x04)
FIELD(getPublishMonth, 0x05)
FIELD(getPublishDay, 0x06)
FIELD(getCategory, 0x07)
FIELD(getPublisher, 0x08)

JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getBookType(JNIEnv *env, jobject obj)
{
    return bookType;
}

/* The chapter titles: a byte count, then that many bytes of UTF-16LE, for each chapter. */
JNIEXPORT jobjectArray JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getChapters(JNIEnv *env, jobject obj)
{
    int count = 0, i;
    long pos, end = chapterTitles.offset + chapterTitles.length;
    jobjectArray result;
    for (pos = chapterTitles.offset; pos < end; pos += 1 + umd[pos])
        count++;
    result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[B"), NULL);
    for (i = 0, pos = chapterTitles.offset; i < count; i++, pos += 1 + umd[pos]) {
        struct span title = { 0, pos + 1, umd[pos] };
        if (title.offset + title.length > end)
            title.length = end - title.offset;
        jbyteArray array = bytes(env, title);
        (*env)->SetObjectArrayElement(env, result, i, array);
        (*env)->DeleteLocalRef(env, array);
    }
    return result;
}

JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getContentLength(JNIEnv *env, jobject obj)
{
    return contentLength;
}

/* The byte offset of chapter n in the uncompressed text, -1 past the last chapter. */
JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getChapterOffset(JNIEnv *env, jobject obj, jint n)
{
    if (n < 0 || n >= chapterOffsets.length / 4)
        return -1;
    return u32(chapterOffsets.offset + 4 * n);
}

JNIEXPORT jint JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getPageCount(JNIEnv *env, jobject obj)
{
    return blockCount;
}

/* Content block i as stored: zlib data in a text book, a picture in a picture book. */
JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getPageContent(JNIEnv *env, jobject obj, jint i)
{
    if (i < 0 || i >= blockCount)
        return NULL;
    return bytes(env, blocks[i]);
}

JNIEXPORT jbyteArray JNICALL Java_org_welbeza_android_bookreader_UMDBookReader_getCoverImage(JNIEnv *env, jobject obj)
{
    return cover.length > 0 ? bytes(env, cover) : NULL;
}
