// The template's "OptionalCommand" node: paper size, copies, cash drawer, and the template's edit mode.
package model;

public class OptionalCommandEntity {
    private Size size;
    private Copies copies;
    private int editMode;

    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public Copies getCopies() {
        return copies;
    }

    public void setCopies(Copies copies) {
        this.copies = copies;
    }

    public int getEditMode() {
        return editMode;
    }

    public void setEditMode(int editMode) {
        this.editMode = editMode;
    }

    /**
     * Paper size in millimetres, kept as the strings the plist holds.
     */
    public static class Size {
        private String width;
        private String height;

        public String getWidth() {
            return width;
        }

        public void setWidth(String width) {
            this.width = width;
        }

        public String getHeight() {
            return height;
        }

        public void setHeight(String height) {
            this.height = height;
        }
    }

    /**
     * Number of copies ("n" in the plist).
     */
    public static class Copies {
        private String n;

        public String getN() {
            return n;
        }

        public void setN(String n) {
            this.n = n;
        }
    }

    /**
     * Cash drawer kick: on/off, pin m and pulse times t1, t2.
     */
    public static class Cashdrawer {
        private String parameter;
        private int m;
        private int t1;
        private int t2;

        public void setParameter(String parameter) {
            this.parameter = parameter;
        }

        public void setM(int m) {
            this.m = m;
        }

        public void setT1(int t1) {
            this.t1 = t1;
        }

        public void setT2(int t2) {
            this.t2 = t2;
        }
    }
}
