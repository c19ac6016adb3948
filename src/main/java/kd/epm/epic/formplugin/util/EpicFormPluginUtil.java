/*
 * Opens and closes a right-hand slide-out panel for a form by queuing client actions on the view's
 * IClientViewProxy. Opening queues a layout action and then a show action, while closing sends the
 * show action with show set to false.
 */
package kd.epm.epic.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class EpicFormPluginUtil {

	public static void closeSlideBill(IFormView iFormView, String formId) {
		/** 旁通页面收起 */
		Map<String, Object> showSlideBillMap = new HashMap<String, Object>(2);
		showSlideBillMap.put("formId", formId);
		showSlideBillMap.put("show", false);
		IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
		// This reuses the action name that opening uses, and only the false show flag makes it
		// close the panel.
		proxy.addAction("showSlideBill", showSlideBillMap);
	}

	public static void showSlideBill(IFormView iFormView, String formId, String width) {
		IClientViewProxy proxy = iFormView.getService(IClientViewProxy.class);
		Map<String, Object> slideBillParams = new HashMap<>(1);
		slideBillParams.put("direction", "right");
		slideBillParams.put("formId", formId);
		slideBillParams.put("visualStyle", "newDesign");
		Map<String, Object> offsetInAllDC = new HashMap<>();
		// The top offset of 48 matches the height calc(100% - 48px), so the panel fills the space
		// below that offset.
		offsetInAllDC.put("top", 48);
		offsetInAllDC.put("right", 28);
		slideBillParams.put("offsetInAllDC", offsetInAllDC);
		Map<String, Object> styleMap = new HashMap<>(1);
		styleMap.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
		// The width is passed through as given, so the caller supplies a CSS length such as
		// "400px".
		styleMap.put("width", width);
		styleMap.put("height", "calc(100% - 48px)");
		slideBillParams.put("style", styleMap);
		// The layout is queued before the show action below, which carries only the formId.
		proxy.addAction("setSlideBillFormId", slideBillParams);
		// 显示旁通页面
		Map<String, Object> showParams = new HashMap<>(1);
		showParams.put("formId", formId);
		proxy.addAction("showSlideBill", showParams);
	}
}
