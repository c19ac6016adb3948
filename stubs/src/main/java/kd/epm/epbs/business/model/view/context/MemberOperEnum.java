package kd.epm.epbs.business.model.view.context;

/** Stand-in for the base library's import modes: add only, or add and update. */
public enum MemberOperEnum {
    ADD, ADD_AND_UPDATE
}
