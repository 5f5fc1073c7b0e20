package org.welbeza.android.chmlib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Tree node for the table of contents. A null name marks the root.
 */
public class HhcNode {
	private String name;
	private String local;
	private HhcNode parent;
	private List<HhcNode> children = new ArrayList<HhcNode>();
	/*
	 * Constructor
	 * 
	 * @param name The name of the node
	 * 
	 * @param local The local URL for the node
	 */
	public HhcNode(String name, String local) {
		// The stored local always gets a "/" prefix, which toXMLString strips again with
		// substring(1).
		this.name = name;
		if (local != null)
			this.local = "/" + local;
	}

	/*
	 * Name getter
	 * 
	 * @returns The name of the HHC node with special characters replaced
	 */
	public String getName() {
		// The name is stored raw, and entities are replaced on every call.
		return SpecialCharProcessor.replaceSpecialChars(name);
	}

	/*
	 * Local getter
	 * 
	 * @returns The decoded local URL of the HHC node
	 */
	public String getLocal() {
		// Replaces entities and then URL-decodes, each time from the stored field, which keeps the
		// raw value.
		String decoded = local;
		if (decoded != null) {
			decoded = SpecialCharProcessor.replaceSpecialChars(decoded);
			try {
				decoded = URLDecoder.decode(decoded, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return decoded;
	}

	/*
	 * Parent setter
	 * 
	 * @param parent The parent HHC Node of this node
	 */
	public void setParent(HhcNode parent) {
		this.parent = parent;
	}

	/*
	 * Parent getter
	 * 
	 * @returns Parent HhcNode
	 */
	public HhcNode getParent() {
		return parent;
	}

	/*
	 * Append a child to current node
	 * 
	 * @param child The child node to be appended
	 */
	public void addChild(HhcNode child) {
		// The child's parent is always set to this node, so parent links match the children lists.
		child.setParent(this);
		children.add(child);
	}

	/*
	 * Is the root tag?
	 * 
	 * @returns true if root node, false otherwise
	 */
	public boolean isRoot() {
		return name == null;
	}

	/*
	 * Returns all the children of the current HHC Node
	 * @returns A List<HhcNode> object containing all child nodes
	 */
	public List<HhcNode> getChildren() {
		return children;
	}

	/*
	 * Returns XMLized string presentation of this node
	 * @returns A string contains XML representation of the current node
	 */
	public String toXMLString() {
		StringBuilder sb = new StringBuilder();
		if (isRoot()) {
			sb.append("<ROOT>");
			for (HhcNode node : this.children) {
				sb.append(node.toXMLString());
			}
			sb.append("</ROOT>");
		} else {
			// Uses the raw stored name and local, not the getter results. Non-root nodes need a
			// non-null local here.
			sb.append("<NODE NAME=\"" + this.name.trim() + "\" LOCAL = \""
					+ this.local.trim().substring(1) + "\">");
			if (this.children.size() > 0){
				for (HhcNode node : this.children) {
					sb.append(node.toXMLString());
				}
			}
			sb.append("</NODE>");
		}

		return sb.toString();
	}
}
