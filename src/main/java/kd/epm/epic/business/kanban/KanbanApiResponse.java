/*
 * Immutable reply for kanban calls, built only through two factories. succeed carries data with a
 * null message, failed carries a message with null data, and isSuccess tells the caller which
 * field to read.
 */
package kd.epm.epic.business.kanban;

/**
 * 看板接口应答
 */
public class KanbanApiResponse {
    private final boolean success;
    private final Object data;
    private final String message;

    private KanbanApiResponse(boolean success, Object data, String message) {
        this.success = success;
        this.data = data;
        this.message = message;
    }

    public static KanbanApiResponse succeed(Object data) {
        return new KanbanApiResponse(true, data, null);
    }

    public static KanbanApiResponse failed(String message) {
        return new KanbanApiResponse(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
