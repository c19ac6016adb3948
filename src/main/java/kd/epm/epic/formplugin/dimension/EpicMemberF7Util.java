/*
 * Builds and opens a tree-list F7 selector over epic_member records. getTreeListF7Context narrows
 * the list by dimension, by a view set, or both. It keeps only non-leaf members, ordered by level
 * then dseq, and displays them as number plus name. openF7 turns such a context into a list show
 * parameter for "epic_memberf7", attaches the caller's close callback and shows the form on the
 * given view.
 */
package kd.epm.epic.formplugin.dimension;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.epbs.formplugin.treelist.TreeListSelectedF7Helper;

public class EpicMemberF7Util {

	public static TreeListF7Context getTreeListF7Context(long dimensionId, Set<Long> viewIds) {
		// A dimensionId of 0 means no dimension filter; only when viewIds is also null is the call
		// rejected. An empty set still passes.
		if (dimensionId == 0) {
			if (viewIds == null) {
				throw new KDBizException(ResManager.loadKDString("维度和视图不可以同时为空。","EpicMemberF7Util_1","epm-epic-formplugin"));
			}
		}
		TreeListF7Context f7Context = new TreeListF7Context("epic_member", "epic_member");
		if (dimensionId != 0) {
			f7Context.addFilter(new QFilter("dimension", "=", dimensionId));
		}
		if (viewIds != null) {
			f7Context.addFilter(new QFilter("view", "in", viewIds));
		}
		// Members with isleaf true are never offered. For example, dimension 5 with views {1,2}
		// lists the non-leaf members of dimension 5 that sit in view 1 or 2.
		f7Context.addFilter(new QFilter("isleaf", "=", false));
		f7Context.setSelectFields("id,number,name,parent");
		f7Context.setOrderby("level,dseq");
		f7Context.setQueryByLongNumber(true);
		f7Context.setShowTypeEnum(ShowTypeEnum.NUMNAME);
		f7Context.setTreeBuilderClazz(SimpleDynamicTreeBuilder.class.getName());
        return f7Context;

    }
	
	public static void openF7(IFormView view, TreeListF7Context context, CloseCallBack closeCallBack) {
		// The show parameter is built first and handed to this callback, which attaches the close
		// callback before showing the form.
		TreeListSelectedF7Helper.createListShowParameter("epic_memberf7", context, formShowParameter -> {
			ListShowParameter parameter = (ListShowParameter) formShowParameter;
			parameter.setCloseCallBack(closeCallBack);
			view.showForm(parameter);
		});
	}
}
