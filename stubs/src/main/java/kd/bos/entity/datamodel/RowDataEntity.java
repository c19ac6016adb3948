package kd.bos.entity.datamodel;

/** Host stand-in: an entry row's index. */
public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() { return rowIndex; }
}
