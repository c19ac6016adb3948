package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** Host stand-in: the row errors of a batch import. */
public class ImportLogger {
    private final List<String> errors = new ArrayList<>();

    /** Records an error of a row (its Excel row number). */
    public void log(int row, String message) {
        errors.add(row + ": " + message);
    }

    public List<String> getErrors() {
        return errors;
    }
}
