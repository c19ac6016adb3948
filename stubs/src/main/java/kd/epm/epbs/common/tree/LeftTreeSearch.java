package kd.epm.epbs.common.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.epbs.common.util.TreeNodeUtils;

/**
 * Stand-in for the base library's left tree search: finds the cached tree's nodes by text, keeps
 * the matches in the page cache, focuses (and clicks) the first; leftSearchNext moves among them.
 */
public interface LeftTreeSearch {
    default void leftSearch(TreeView tv, String text) {
        leftSearch(tv, text, true);
    }

    default void leftSearch(TreeView tv, String text, boolean click) {
        List<String> ids = new ArrayList<>();
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        String lower = text == null ? "" : text.toLowerCase();
        for (TreeNode node : TreeNodeUtils.getAllChildren(root)) {
            if (!lower.isEmpty() && node.getText() != null && node.getText().toLowerCase().contains(lower)) {
                ids.add(node.getId());
            }
        }
        IPageCache cache = tv.getView().getPageCache();
        cache.put(tv.getKey() + "_searchids", JSON.toJSONString(ids));
        cache.put(tv.getKey() + "_searchclick", String.valueOf(click));
        if (ids.isEmpty()) {
            tv.getView().showTipNotification(ResManager.loadKDString("没有找到匹配的节点。", "LeftTreeSearch_0", "epm-epbs-common"));
            return;
        }
        focusMatch(tv, ids, 0, click);
    }

    /** Moves to the previous ("searchbefore") or next match of the last search, wrapping around. */
    default void leftSearchNext(TreeView tv, String direction) {
        IPageCache cache = tv.getView().getPageCache();
        String json = cache.get(tv.getKey() + "_searchids");
        List<String> ids = json == null ? new ArrayList<>() : JSON.parseArray(json, String.class);
        if (ids.isEmpty()) {
            tv.getView().showTipNotification(ResManager.loadKDString("请先输入搜索内容。", "LeftTreeSearch_1", "epm-epbs-common"));
            return;
        }
        String index = cache.get(tv.getKey() + "_searchindex");
        int i = (index == null ? 0 : Integer.parseInt(index)) + ("searchbefore".equals(direction) ? -1 : 1);
        focusMatch(tv, ids, (i % ids.size() + ids.size()) % ids.size(),
                !"false".equals(cache.get(tv.getKey() + "_searchclick")));
    }

    default void focusMatch(TreeView tv, List<String> ids, int index, boolean click) {
        tv.getView().getPageCache().put(tv.getKey() + "_searchindex", String.valueOf(index));
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        TreeNode node = root == null ? null : root.getTreeNode(ids.get(index));
        if (node == null) {
            return;
        }
        tv.focusNode(node);
        if (click) {
            tv.treeNodeClick(node.getParentid(), node.getId());
        }
    }
}
