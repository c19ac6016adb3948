/*
 * Removes a fixed set of audit and organization fields (modifier, creator, times, org keys) from
 * every imported row right before the batch import saves it. The parent class's own pre-save
 * handling runs first. The keys are then dropped from the JSON object each row returns.
 */
package kd.epm.epic.formplugin.system;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class EpicPromptImportPlugin extends BatchImportPlugin {
    private static final Set<String> EXCLUDE_FIELDS = new HashSet<>(Arrays.asList(
            "modifier",
            "createtime",
            "createorg",
            "modifytime",
            "org",
            "creator",
            "useorg"
    ));

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        removeExcludedFields(billdatas, logger);
    }

    private void removeExcludedFields(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (Iterator<ImportBillData> iterator = rowdatas.iterator(); iterator.hasNext();) {
            ImportBillData rowdata = iterator.next();
            JSONObject jsonObject = rowdata.getData();

            // Removing a key that the row's JSON lacks does nothing, so rows without some of these
            // fields pass through unchanged.
            for (String fieldName : EXCLUDE_FIELDS) {
                jsonObject.remove(fieldName);
            }
        }
    }
}
