/*
 * Holds the settings of one element of a print layout: position, start and end points, text and
 * font options, bar and code options, scaling, rotation and view size. Apart from the constructor
 * default, it has only plain getters and setters, so every value is stored exactly as given, with
 * no range checks. Several switches, such as reverse, strike, doubleHeight and underLine, are
 * Strings rather than booleans, so their meaning lies in whatever text callers store. One field,
 * upText, can be reached under two accessor names.
 */
package model;

public class UnitEntity {
    /**
     * x and y are separate from the start and end pairs below; nothing here keeps them consistent
     * with one another.
     */
    private int x;
    private int y;
    /**
     * Start and end values are independent fields, so an end smaller than its start is stored as
     * given.
     */
    private int xStart;
    private int yStart;
    private int xEnd;
    private int yEnd;
    private String path;
    private String name;
    private int height;
    /**
     * content and code are separate String fields; nothing here copies one into the other.
     */
    private String content;
    private int linemode;
    private int feedlines;
    /**
     * Held as a String, like the other switch-style fields, so null here means it was never set.
     */
    private String reverse;

    /**
     * Same field as getTopText; both accessor names read and write upText.
     */
    public String getUpText() {
        return upText;
    }

    public void setUpText(String upText) {
        this.upText = upText;
    }

    /**
     * Starts as null, so getUpText and getTopText both return null until either setter runs.
     */
    private String upText;
    private int lineWidth;
    private String font;
    private int fontSize;
    private int fontStyle;
    private String fontType;
    private String strike;
    private String rotation90;
    /**
     * rotation, rotation90 and degree are three unrelated fields of different types; setting one
     * does not update the others.
     */
    private int rotation;
    /**
     * The scale factors start at 0.0, not 1.0, when no setter has run.
     */
    private float scaleX;
    private float scaleY;
    private String mode;
    private String doubleHeight;
    /**
     * bottomText is separate from upText; each is set through its own accessors.
     */
    private String bottomText;
    private int barWidth;
    private int barHeight;
    private int length;
    private int narrow;
    private int wide;
    private String codeType;
    private String code;
    private String doubleWidth;
    private int gravity;
    /**
     * The only field with a non-zero default: the constructor sets it to true.
     */
    private boolean isShowContent;
    private String emphasized;
    private int humanReadable;
    private int cellWidth;
    /**
     * yHeight and xWidth are separate from height, lineWidth, viewWidth and viewHeight; each has
     * its own accessors.
     */
    private int yHeight;
    private int xWidth;
    private int thickness;
    private String underLine;
    private int column;
    private int lineSpacing;
    private int xMultiplication;
    private int yMultiplication;
    private String eccLevel;
    /**
     * Stored as a float, unlike the int rotation, so fractional values are kept.
     */
    private float degree;
    /**
     * The view sizes stay at zero until they are set.
     */
    private int viewWidth;
    private int viewHeight;
    private String upsizedown;

    public String getBottomText() {
        return bottomText;
    }

    public int getBarHeight() {
        return barHeight;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getCellWidth() {
        return cellWidth;
    }

    public String getCode() {
        return code;
    }

    public String getCodeType() {
        return codeType;
    }

    public int getColumn() {
        return column;
    }

    public String getContent() {
        return content;
    }

    public float getDegree() {
        return degree;
    }

    public String getDoubleHeight() {
        return doubleHeight;
    }

    public String getDoubleWidth() {
        return doubleWidth;
    }

    public String getEccLevel() {
        return eccLevel;
    }

    public String getEmphasized() {
        return emphasized;
    }

    public int getFeedlines() {
        return feedlines;
    }

    public String getFont() {
        return font;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public String getFontType() {
        return fontType;
    }

    public int getGravity() {
        return gravity;
    }

    public int getHeight() {
        return height;
    }

    public int getHumanReadable() {
        return humanReadable;
    }

    public int getLength() {
        return length;
    }

    public int getLineSpacing() {
        return lineSpacing;
    }

    public int getLineWidth() {
        return lineWidth;
    }

    public int getLinemode() {
        return linemode;
    }

    public String getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    public int getNarrow() {
        return narrow;
    }

    public String getPath() {
        return path;
    }

    public String getReverse() {
        return reverse;
    }

    public int getRotation() {
        return rotation;
    }

    public String getRotation90() {
        return rotation90;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public String getStrike() {
        return strike;
    }

    public int getThickness() {
        return thickness;
    }

    /**
     * Returns upText, the same value as getUpText.
     */
    public String getTopText() {
        return upText;
    }

    public String getUnderLine() {
        return underLine;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getWide() {
        return wide;
    }

    public int getX() {
        return x;
    }

    /**
     * Accessors for fields whose second letter is uppercase keep a lowercase x or y after get and
     * set, matching the field names.
     */
    public int getxEnd() {
        return xEnd;
    }

    public int getxMultiplication() {
        return xMultiplication;
    }

    public int getxStart() {
        return xStart;
    }

    public int getxWidth() {
        return xWidth;
    }

    public int getY() {
        return y;
    }

    public int getyEnd() {
        return yEnd;
    }

    public int getyHeight() {
        return yHeight;
    }

    public int getyMultiplication() {
        return yMultiplication;
    }

    public int getyStart() {
        return yStart;
    }

    public String getUpsizedown() {
        return upsizedown;
    }

    /**
     * Named without the "is" prefix, but still reads isShowContent.
     */
    public boolean getShowContent() {
        return this.isShowContent;
    }

    /**
     * Sets isShowContent, so getShowContent returns true until setShowContent(false) is called;
     * all other fields keep their Java defaults of zero, 0.0 or null.
     */
    public UnitEntity() {
        this.isShowContent = true;
    }

    /**
     * Like every setter here, stores the value without bounds checks, so negative or zero sizes
     * are kept as given.
     */
    public void setBarHeight(int barHeight) {
        this.barHeight = barHeight;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setBottomText(String bottomText) {
        this.bottomText = bottomText;
    }

    public void setCellWidth(int cellWidth) {
        this.cellWidth = cellWidth;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCodeType(String codeType) {
        this.codeType = codeType;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public void setDoubleHeight(String doubleHeight) {
        this.doubleHeight = doubleHeight;
    }

    public void setDoubleWidth(String doubleWidth) {
        this.doubleWidth = doubleWidth;
    }

    public void setEccLevel(String eccLevel) {
        this.eccLevel = eccLevel;
    }

    public void setEmphasized(String emphasized) {
        this.emphasized = emphasized;
    }

    public void setFeedlines(int feedlines) {
        this.feedlines = feedlines;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setHumanReadable(int humanReadable) {
        this.humanReadable = humanReadable;
    }

    /**
     * This length belongs to the element only and is separate from the label length that
     * SettingDao reads from the database.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setLinemode(int linemode) {
        this.linemode = linemode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNarrow(int narrow) {
        this.narrow = narrow;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setRotation90(String rotation90) {
        this.rotation90 = rotation90;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /**
     * Overrides the constructor default of true.
     */
    public void setShowContent(boolean isShowContent) {
        this.isShowContent = isShowContent;
    }

    public void setStrike(String strike) {
        this.strike = strike;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
    }

    /**
     * Writes the same field as setUpText, so whichever of the two is called last wins.
     */
    public void setTopText(String upText) {
        this.upText = upText;
    }

    public void setUnderLine(String underLine) {
        this.underLine = underLine;
    }

    public void setUpsizedown(String upsizedown) {
        this.upsizedown = upsizedown;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public void setViewWidth(int viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setWide(int wide) {
        this.wide = wide;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setxEnd(int xEnd) {
        this.xEnd = xEnd;
    }

    public void setxMultiplication(int xMultiplication) {
        this.xMultiplication = xMultiplication;
    }

    public void setxStart(int xStart) {
        this.xStart = xStart;
    }

    public void setxWidth(int xWidth) {
        this.xWidth = xWidth;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setyEnd(int yEnd) {
        this.yEnd = yEnd;
    }

    public void setyHeight(int yHeight) {
        this.yHeight = yHeight;
    }

    public void setyMultiplication(int yMultiplication) {
        this.yMultiplication = yMultiplication;
    }

    public void setyStart(int yStart) {
        this.yStart = yStart;
    }
}
