package kd.epm.epbs.business.bd.model;

/** Stand-in for the base library's model list helper. */
public class ModelListHelper {
    /** The context for the app's model F7; its model ids are computed when asked. */
    public static ModelF7ParamContext createTempModelF7Ctx(String appNum, TempModelF7ParamContext ctx) {
        return ctx;
    }
}
