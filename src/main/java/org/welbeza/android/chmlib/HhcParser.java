package org.welbeza.android.chmlib;

import java.util.Stack;

/**
 * Builds the node tree at construction time. The folders stack tracks the current nesting, with
 * the root at the bottom.
 */
public class HhcParser {
    private String contentString;

    private HhcNode rootNode = new HhcNode(null, null);

    private Stack<HhcNode> folders = new Stack<HhcNode>();

    private HhcNode lastLiNode;

    /*
     * Constructor
     * @param hhcString HHC file content as a string
     */
    public HhcParser(String hhcString) {
        this.contentString = hhcString;
        parse();
    }

    /*
     * parse the HHC content string into a hierachical structure
     */
    private void parse() {
        int _pos = 0, _len = contentString.length();
        this.folders.push(rootNode);
        HhcNode parent = rootNode;

        // Each pass finds the next <UL, </UL and <LI from _pos and handles whichever comes first.
        // Matching is case-sensitive against the HhcTag strings. The loop ends when none remain.
        while (_pos < _len) {

            int _posUl = this.contentString.indexOf("<" + HhcTag.UL, _pos);
            int _posEndUl = this.contentString.indexOf("</" + HhcTag.UL, _pos);
            int _posLi = this.contentString.indexOf("<" + HhcTag.LI, _pos);

            if (_posUl < 0 && _posEndUl < 0 && _posLi < 0) {
                break;
            } else if ((_posUl < 0 && _posEndUl < 0)
                    || (_posUl < 0 && _posLi >= 0 && _posLi < _posEndUl)
                    || (_posLi >= 0 && _posLi < _posUl && (_posLi < _posEndUl || _posEndUl < 0))) {

                // li content is located between <li[>+1 -- </objec[<
                int i1 = this.contentString.indexOf('>', _posLi) + 1;
                int i2 = this.contentString.indexOf("</" + HhcTag.OBJECT, i1);

                // parse the li object
                HhcNode node = parseObject(this.contentString.substring(i1, i2));

                parent.addChild(node);
                lastLiNode = node;

                _pos = i2 + 1;

            } else if (_posUl > - 1 && (_posUl < _posEndUl || _posEndUl < 0)) {
                // An opening UL nests under the most recent LI node, so the following LIs become
                // its children.
                // The top-level UL comes before any LI: it stands for the root itself.
                this.folders.push(lastLiNode != null ? lastLiNode : parent);
                parent = this.folders.peek();

                // Skips "<UL" plus one character. For example, "<UL>" at 10 resumes at 14.
                _pos = _posUl + 4;

            } else if (_posEndUl > -1) {
                // Closing a list returns to the enclosing folder. "</UL" is 4 characters long.
                this.folders.pop();
                parent = this.folders.peek();

                _pos = _posEndUl + 4;

            }
        }
    }

    /*
     * get a node from the following HHC content string expected are in the following format:
     * <OBJECT type="text/sitemap">
     * <param name="Name" value="Getting Started with HTML Help">
     * <param name="Local" value="ghh_gs_1.htm">
     * </OBJECT>
     * or
     * <OBJECT type="text/sitemap">
     * <param name="Name" value="Difference Between Web Pages and HTML Help">
     * <param name="Local" value="ghh_gs_3.htm">
     * <param name="ImageNumber" value="21">
     * </OBJECT>
     *
     * @param objString The object string to be parsed into HHC Node
     * @returns The resulting HHC Node
     */

    private HhcNode parseObject(String objString) {
        // Walks the quoted strings in order. When one equals "Name" or "Local", ignoring case, the
        // next quoted string is taken as its value. Values that are not found stay "".
        int offset = 0;

        String name = "";
        String local = "";

        while (offset < objString.length()) {
            int _i1 = objString.indexOf('\"', offset);
            int _i2 = objString.indexOf('\"', _i1 + 1);

            if (_i1 < 0)
                break;

            // attrName holds the text of the current quoted string
            String attrName = objString.substring(_i1 + 1, _i2);

            if (attrName.equalsIgnoreCase("Name")) {
                _i1 = objString.indexOf('\"', _i2 + 1);
                _i2 = objString.indexOf('\"', _i1 + 1);
                // A closing quote not followed by white space, '>' or "/>" is treated as part of the
                // value, which then runs to the next quote. For example, value="a"b"> yields a"b.
                char c = objString.charAt(_i2 + 1);
                if (!Character.isWhitespace(c) && c != '>' && c != '/') {
                    _i2 = objString.indexOf('\"', _i2 + 1);
                }
                name = objString.substring(_i1 + 1, _i2);
                offset = _i2 + 1;
            } else if (attrName.equalsIgnoreCase("Local")) {
                _i1 = objString.indexOf('\"', _i2 + 1);
                _i2 = objString.indexOf('\"', _i1 + 1);
                // An unquoted or unterminated Local value ends at the next space, or else at "/>".
                if (_i2 < 0) {
                    _i2 = objString.indexOf(" ", _i1 + 1);
                    if (_i2 < 0) {
                        _i2 = objString.indexOf("/>", _i1 + 1);

                    }
                }
                char c = objString.charAt(_i2 + 1);
                if (!Character.isWhitespace(c) && c != '>' && c != '/') {
                    _i2 = objString.indexOf('\"', _i2 + 1);
                }

                local = objString.substring(_i1 + 1, _i2);

                offset = _i2 + 1;
            } else {
                offset = _i2 + 1;
            }
        }

        return new HhcNode(name, local);
    }

    // Public property for root node
    public HhcNode getRootNode() {
        return rootNode;
    }

    // Public property for the content xml string
    public String getHHCString() {
        return contentString;
    }
}
