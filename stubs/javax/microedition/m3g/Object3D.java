// Stand-in for JSR 184 (javax.microedition.m3g): scene graph kept, nothing is rendered.
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {

    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    // Field-by-field copy; subclasses with arrays or children copy those on top.
    public Object3D duplicate() {
        try {
            return (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e.toString());
        }
    }

    // No animation tracks exist in the stand-in.
    public int animate(int time) {
        return 0;
    }
}
