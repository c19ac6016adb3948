package kd.bos.entity.datamodel;

/** Host stand-in: the data model of a bill or base data form. */
public interface IBillModel extends IDataModel {
}
