package kd.epm.epic.formplugin;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.UUID;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.epm.epbs.common.UpgradeServiceHelper;

/**
 * @description: 应用工作台
 */
public class EpicBizAppHomePlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("floatmenuap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		UpgradeServiceHelper.batchExcuteUpgradeByAppHome(getView().getFormShowParameter().getAppId(),
				Lists.newArrayList("epic_sch_schedule_dataset", "epic_license_upgrade"));
		showEpicHub();
	}

	private void showEpicHub() {
		// 自定义右上角的Hub入口
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		String newPortalForm = PortalMainFormServiceHelper.getNewPortalForm();
		if(newPortalForm.equals(parentFormId)) { // 从新门户打开应用时，隐藏自定义的右上角入口菜单
			this.getView().setVisible(false, "floatmenuap");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("floatmenuitemap".equals(key)) {
			// The cached page id doubles as an open/closed flag. With no entry, or when that sider
			// view is gone (the user closed it), the click opens a new sider. Otherwise the same
			// click closes it and drops the entry, so the menu item toggles.
			String siderPage = getPageCache().get("siderPage");
			if (siderPage == null || getView().getView(siderPage) == null) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("epic_hub_sider");
				showParameter.getOpenStyle().setShowType(ShowType.RobotAutoFloat);
				StyleCss inlineStyleCss = new StyleCss();
				inlineStyleCss.setHeight("92%");
				showParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
				showParameter.setShowTitle(false);
				// A fresh page id without dashes is kept in the page cache so the next click can
				// find and close this exact sider view.
				String pageId = UUID.randomUUID().toString().replace("-", "");
				showParameter.setPageId(pageId);
				getView().showForm(showParameter);
				getPageCache().put("siderPage", pageId);
			} else {
				IFormView view = getView().getView(siderPage);
				view.close();
				getPageCache().remove("siderPage");
				getView().sendFormAction(view);
			}

		}

	}

}
