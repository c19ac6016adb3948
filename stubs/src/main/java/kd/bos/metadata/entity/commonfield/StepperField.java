package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

/** Host stand-in: a stepper (number) field's metadata (inert). */
public class StepperField extends Field<StepperField> {
    private int scale;
    private int stepperStyle;
    private String dataScope;
    private BigDecimal stepValue;
    private int stepperValueType;

    public void setScale(int scale) { this.scale = scale; }
    public void setStepperStyle(int stepperStyle) { this.stepperStyle = stepperStyle; }
    public void setDataScope(String dataScope) { this.dataScope = dataScope; }
    public void setStepValue(BigDecimal stepValue) { this.stepValue = stepValue; }
    public void setStepperValueType(int stepperValueType) { this.stepperValueType = stepperValueType; }
}
