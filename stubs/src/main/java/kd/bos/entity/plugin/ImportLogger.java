package kd.bos.entity.plugin;

/** Host stand-in: the row error log of a batch import (the plug-ins only pass it on). */
public class ImportLogger {
}
