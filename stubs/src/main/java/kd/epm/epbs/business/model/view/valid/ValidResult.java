package kd.epm.epbs.business.model.view.valid;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the base library's validation result: errors, and counts of the rows read and saved. */
public class ValidResult<T> {
    private final List<T> errors = new ArrayList<>();
    private int total;
    private int successCount;

    public void addError(T error) {
        errors.add(error);
    }

    public List<T> getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return total - successCount;
    }
}
