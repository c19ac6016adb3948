package kd.bos.form;

/** Host stand-in: inline size of a shown form (its height is kept). */
public class StyleCss {
    private String height;

    public void setWidth(String width) { }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
}
