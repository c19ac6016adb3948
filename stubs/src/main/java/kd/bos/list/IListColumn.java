package kd.bos.list;

/** Host stand-in: a column of a list. */
public interface IListColumn {
    String getListFieldKey();

    String getFieldName();

    int getVisible();

    void setVisible(int visible);
}
