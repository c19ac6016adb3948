package kd.epm.epbs.business.bd.model;

/** Stand-in for the base library's temporary model F7 context. */
public class TempModelF7ParamContext extends ModelF7ParamContext {
}
