package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host's stepper (number) property. */
public class StepperProp extends DynamicProperty {
    public StepperProp() {
        setType("decimal");
    }
}
