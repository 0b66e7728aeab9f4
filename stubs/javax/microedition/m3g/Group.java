// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private Vector children = new Vector();

    public void addChild(Node child) {
        // A child with a parent is moved here; JSR 184 throws IllegalArgumentException instead.
        if (child.parent != null) {
            ((Group) child.parent).removeChild(child);
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = getChild(i).find(userID);
        }
        return found;
    }

    public Object3D duplicate() {
        Group copy = (Group) super.duplicate();
        copy.children = new Vector();
        for (int i = 0; i < children.size(); i++) {
            copy.addChild((Node) getChild(i).duplicate());
        }
        return copy;
    }
}
