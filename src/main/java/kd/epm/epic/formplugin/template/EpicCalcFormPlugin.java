/*
 * Runs a formula editor dialog that builds a script from operator buttons mapped through
 * calculatorMap, a field tree whose nodes carry a number, and a function tree of
 * EpicQueryFuncsEnum values. Each click inserts text into the script field through TextHelper, and
 * a function click also fills the funcremark panel from the funcHtml template. Subclasses choose
 * the data through getDynamicTreeContext and getSupportFunctions. On btnok the script is validated
 * against the numbers of every field-tree node and, only if valid, returned to the parent view
 * before the dialog closes.
 */
package kd.epm.epic.formplugin.template;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.computing.fel.FelExpressionValidator;
import kd.epm.epbs.business.utils.TextHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.LeftTreeSearch;
import kd.epm.epbs.common.tree.NoParentDynamicTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.TreeNodeUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epic.common.enums.EpicQueryFuncsEnum;

/**
 * 计算公式编辑：字段树、函数树与运算符按钮
 */
public class EpicCalcFormPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener, LeftTreeSearch {
    /**
     * Maps operator button control keys to the text they insert. registerListener binds a click
     * listener for every key, and click looks the key up again, so one entry gives a control both
     * its listener and its inserted text. The map is static and mutable, so it is shared by all
     * instances.
     */
    protected static Map<String,String> calculatorMap = new HashMap<String, String>(16);
    protected static final String FIELDSTREEVIEWAP = "fieldstreeviewap";
    protected static final String FUNCSTREEVIEWAP = "funcstreeviewap";
    /**
     * Help-panel template. funcClick replaces each ${name} with the value func.invokeBy returns
     * for "get" plus the name with a capitalized first letter, for example getUseRemark for
     * ${useRemark}.
     */
    private static final String funcHtml = "<p style=\"font-weight: bold;\">${func}</p> <dev style=\"padding-left: 2em;\">${funcRemark}</dev>"+
            " <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${use}</p> <dev style=\"padding-left: 2em;\">${useRemark}</dev>"+
            " <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${params}</p> <dev style=\"padding-left: 2em;\">${paramsRemark}</dev>"+
            " <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${returns}</p> <dev style=\"padding-left: 2em;\">${returnsRemark}</dev>"+
            " <dev style=\"height:20px;\"> </dev> " +
            "<p style=\"font-weight: bold;\">${example}</p> <dev style=\"padding-left: 2em;\">${exampleRemark}</dev>\n";
    static {
        calculatorMap.put("addap","+");
        calculatorMap.put("subap","-");
        calculatorMap.put("mulap","*");
        calculatorMap.put("diviap","/");
        calculatorMap.put("leftap","(");
        calculatorMap.put("rightap",")");
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        for(String field:calculatorMap.keySet()){
            this.addClickListeners(field);
        }
        // 字段树：绑定节点点击与搜索框
        TreeView fieldsTreeViewAp = this.getControl(FIELDSTREEVIEWAP);
        if(fieldsTreeViewAp!=null){
            fieldsTreeViewAp.addTreeNodeClickListener(this);
            Search fieldSearch = this.getView().getControl("fieldsearch");
            if(fieldSearch!=null){
                // Pressing Enter in a search box runs leftSearch on that box's own tree with the
                // trimmed text.
                fieldSearch.addEnterListener(evt-> leftSearch(fieldsTreeViewAp,evt.getText().trim(),false));
            }
        }
        // 函数树：绑定节点点击与搜索框
        TreeView funcTreeViewAp = this.getControl(FUNCSTREEVIEWAP);
        if(funcTreeViewAp!=null){
            funcTreeViewAp.addTreeNodeClickListener(this);
            Search funcSearch = this.getView().getControl("funcsearch");
            if(funcSearch!=null){
                funcSearch.addEnterListener(evt-> leftSearch(funcTreeViewAp,evt.getText().trim(),false));
            }
        }
        this.addClickListeners(new String[] { "btnok"});
    }

    /**
     * Seeds the script from the caller's "script" custom parameter and builds both trees. It then
     * clears the data-changed flag so these set-up writes do not count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue("script", getFormCustomParam("script"));
        initFieldTree();
        initFuncTree(this.getView());

        getModel().setDataChanged(false);
    }



    /**
     * 允许的函数功能， 返回null 则全部都支持
     */
    protected List<EpicQueryFuncsEnum> getSupportFunctions() {
        // Subclasses override this; null or an empty list leaves every enum value in the tree.
        return null;
    }

    /**
     * 初始化函数树
     */
    protected void initFuncTree( IFormView view) {
        // Rebuilds the function tree from scratch with a hidden root "#" and one child per allowed
        // function. Each child's id and text are the enum constant name, so funcClick can turn a
        // node id back into the enum with valueOf.
        List<EpicQueryFuncsEnum> supportFunctions  = getSupportFunctions();
        TreeView tv = view.getControl(FUNCSTREEVIEWAP);
        // 初始化函数树
        tv.deleteAllNodes();
        tv.setRootVisible(false);
        TreeNode root = new TreeNode("",  "#",
                ResManager.loadKDString("函数", "EpicCalcFormPlugin_2", "epm-epic-formplugin", new Object[0]));
        tv.addNode(root);

        tv.setMulti(false);
        tv.expand("#");

        // With a non-empty list the filter keeps the enum declaration order, not the order of the
        // list.
        EpicQueryFuncsEnum[] values = CollectionUtils.isEmpty(supportFunctions) ? EpicQueryFuncsEnum.values() : Arrays.stream(EpicQueryFuncsEnum.values()).filter(supportFunctions::contains).toArray(EpicQueryFuncsEnum[]::new);

        for(EpicQueryFuncsEnum func: values){
            root.addChild(new TreeNode("#", func.name(), func.name()));
        }
        AbstractTreeBuilder.cacheNode(tv, root);
    }

    /**
     * Operator keys insert their symbol into the script. For btnok, every field-tree node's number
     * forms the known variable set and the trimmed script is validated with
     * FelExpressionValidator; on failure the message is shown and the dialog stays open.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if (calculatorMap.containsKey(key)) {
            // 加减乘除
            TextHelper.insertExpression(this.getView(),key,"script",calculatorMap.get(key));
        }else  if ("btnok".equals(key)) {
            // 点击确定
            String script = ((String) this.getModel().getValue("script")).trim();
            // 取出变量
            final Set<String> variables = new HashSet<>(16);
            // Reads the cached field tree built in initFieldTree; each node's data map has number
            // filled because initFieldTree requests that field.
            TreeNode rootNode = NoParentDynamicTreeBuilder.getRootWithCache(this.getView().<TreeView>getControl(FIELDSTREEVIEWAP));
            final List<TreeNode> allChildren = TreeNodeUtils.getAllChildren(rootNode);
            allChildren.forEach(o->{
                Object data = o.getData();
                String number = (String)((Map)data).get("number");
                variables.add(number);
            });
            //下面校验
            FelExpressionValidator.ValidationResult result = FelExpressionValidator.validateExpression(script, variables);
            if (!result.isValid()) {
                this.getView().showErrorNotification(result.getMessage());
                return;
            }
            // The script is handed to the parent before the dialog closes.
            this.getView().returnDataToParent(script);
            this.getView().close();
        }
    }

    /**
     * Routes a node click by the tree's control key; node ids are used as strings.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Object nodeId = evt.getNodeId();
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (FIELDSTREEVIEWAP.equals(key)) {
            fieldClick((String)nodeId);
        } else if (FUNCSTREEVIEWAP.equals(key)) {
            funcClick((String)nodeId);
        }
    }

    /**
     * Builds the field tree only when a subclass supplies a DynamicTreeContext. Fields listed in
     * the forbidden_fields custom parameter are excluded with a number not-in filter. number is
     * filled into each node's data for fieldClick and btnok to read.
     */
    protected void initFieldTree(){
        TreeView tv = this.getView().getControl(FIELDSTREEVIEWAP);
        final DynamicTreeContext dynamicTreeContext = getDynamicTreeContext();
        if(dynamicTreeContext!=null) {
            JSONArray forbiddenFields = (JSONArray) getFormCustomParam("forbidden_fields");
            if (CollectionUtils.isNotEmpty(forbiddenFields)) {
                dynamicTreeContext.addFilter(new QFilter("number", "not in",
                        getFormCustomParam("forbidden_fields")));
            }
            dynamicTreeContext.setFillNodeFields(Collections.singletonList("number"));
            NoParentDynamicTreeBuilder<DynamicTreeContext> builder = new NoParentDynamicTreeBuilder<>(dynamicTreeContext);
            builder.buildTree(tv).nodeClick();
        }
    }

    /**
     * The base returns null, which leaves the field tree empty and the variable set built on btnok
     * without field numbers.
     */
    protected DynamicTreeContext getDynamicTreeContext(){
        return null;
    }

    /**
     * Returns the text inside each ${...} in order of appearance, so "${a}+${b}" yields [a, b] and
     * text without placeholders yields an empty list. The capture stops at the first closing
     * brace, so placeholders cannot nest.
     */
    public static List<String> extractVariables(String str) {
        Pattern pattern = Pattern.compile("\\$\\{([^}]+)\\}"); // 匹配形如${...}的字符串的正则表达式
        Matcher matcher = pattern.matcher(str);
        List<String> variables = new ArrayList<>(8);
        while (matcher.find()) {
            variables.add(matcher.group(1));
        }
        return variables;
    }

    /**
     * Shows help for the clicked function, then inserts its use remark into the script.
     * html.replace swaps every occurrence of a placeholder, so a name repeated in the template is
     * filled everywhere.
     */
    protected void funcClick(String nodeId){
        // 切换所有的函数说明情况
        EpicQueryFuncsEnum func = EpicQueryFuncsEnum.valueOf(nodeId);
        //func, funcRemark, use, useRemark, params, paramsRemark, returns, returnsRemark, example, exampleRemark
        String html = funcHtml;
        List<String> extract = extractVariables(html);//这个扒出来的仍然是小驼峰
        for(String s:extract){
            String invoke = func.invokeBy("get"+ D.upperFirst(s));
            html = html.replace("${"+s+"}", invoke);
        }
        Html ctl = this.getControl("funcremark");
        ctl.setConent(html);
        String paramTypeStr = func.getParamTypes();
        // 去参数
        String[] paramTypes = StringUtils.isEmpty(paramTypeStr)?new String[]{paramTypeStr}:paramTypeStr.split(",");
        StringBuilder params = new StringBuilder();
        for(String paramType:paramTypes){
            if (!StringUtils.isNotEmpty(paramType)) {
                continue;
            }
            if(params.length() < 1){
                params.append("?");
            }else{
                params.append(",").append("?");
            }
        }
        if("...".equals(paramTypes[paramTypes.length-1])){
            params.append(",...");
        }

        //插入函数的使用说明
        TextHelper.insertExpression(this.getView(),"funcstreeviewap","script",func.getUseRemark());

    }
    /**
     * Inserts the clicked field's number into the script, reading the node from the cached tree.
     * When that cache is gone, a localized business exception asks the user to reopen the page.
     */
    protected void fieldClick(String nodeId){
        TreeNode rootNode = NoParentDynamicTreeBuilder.getRootWithCache(this.getView().<TreeView>getControl(FIELDSTREEVIEWAP));
        if(rootNode!=null){
            TreeNode treeNode = rootNode.getTreeNode(nodeId);
            Map<?,?> data = (Map<?,?>)treeNode.getData();
            TextHelper.insertExpression(this.getView(),FIELDSTREEVIEWAP,"script",(String)data.get("number"));
        }else{
            throw new KDBizException(ResManager.loadKDString("页面已失效，请重新打开。", "EpicCalcFormPlugin_1", "epm-epic-formplugin", new Object[0]));
        }

    }
}
