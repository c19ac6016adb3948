package kd.bos.form;

/** Host stand-in: how a form is shown. */
public enum ShowType {
    Modal, MainNewTabPage, InContainer, RobotAutoFloat
}
