package kd.bos.form.plugin;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

import java.util.EventObject;

/** Host stand-in: the events a form plug-in receives, in the order the view raises them. */
public interface IFormPlugin {
    void setView(IFormView view);

    default void preOpenForm(PreOpenFormEventArgs e) { }
    default void getEntityType(GetEntityTypeEventArgs e) { }
    default void initialize() { }
    default void registerListener(EventObject e) { }
    default void afterCreateNewData(EventObject e) { }
    default void afterLoadData(EventObject e) { }
    default void beforeBindData(EventObject e) { }
    default void afterBindData(EventObject e) { }
    default void onGetControl(OnGetControlArgs e) { }
    default void propertyChanged(PropertyChangedArgs e) { }
    default void afterAddRow(AfterAddRowEventArgs e) { }
    default void beforeDoOperation(BeforeDoOperationEventArgs e) { }
    default void afterDoOperation(AfterDoOperationEventArgs e) { }
    default void closedCallBack(ClosedCallBackEvent e) { }
    default void confirmCallBack(MessageBoxClosedEvent e) { }
    default void customEvent(CustomEventArgs e) { }
    default void clientCallBack(ClientCallBackEvent e) { }
    default void beforeClosed(BeforeClosedEvent e) { }
}
