package kd.bos.form;

/** Host stand-in: how and where a form is shown. */
public class OpenStyle {
    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private StyleCss inlineStyleCss;

    public ShowType getShowType() { return showType; }
    public void setShowType(ShowType showType) { this.showType = showType; }
    public void setTargetKey(String targetKey) { this.targetKey = targetKey; }
    public StyleCss getInlineStyleCss() { return inlineStyleCss; }
    public void setInlineStyleCss(StyleCss inlineStyleCss) { this.inlineStyleCss = inlineStyleCss; }
}
