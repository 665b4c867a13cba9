/*
 * Backs a chat page hosted in an iframe. initialize points the iframe at a bundled HTML page, and
 * the page then sends custom events whose JSON "content" carries a msgType. customEvent routes
 * each type to a helper or service and posts the result back through postMessage under the same
 * msgType. Before the chat iframe is shown, the privacy state is checked; any missing agreement
 * opens a dialog inside the "content" panel, and closedCallBack runs the check again. The recheck
 * uses the entrance code that an entrance event stores in the page cache, so that event must
 * arrive before any dialog closes.
 */
package kd.macc.iba.formplugin.diagnosis.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.IFrameMessage;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.macc.iba.diagnosis.enums.H5EntranceEnum;
import kd.macc.iba.diagnosis.helper.ChatHistoryHelper;
import kd.macc.iba.diagnosis.helper.WorkflowDialogueHelper;
import kd.macc.iba.diagnosis.utils.PrivacyUtil;
import kd.macc.iba.entity.IndexRecommendedDto;
import kd.macc.iba.entity.IndexRiskResult;
import kd.macc.iba.entity.IndexRptHistoryDto;
import kd.macc.iba.helper.AppCacheServiceHelper;
import kd.macc.iba.indexrisk.StrategyFactory;
import kd.macc.iba.indexrisk.StrategyService;
import kd.macc.iba.indexsubscription.service.IndexSubscriptionService;
import kd.macc.iba.report.IndexRptHistoryHelper;
import kd.macc.iba.trend.TrendAnalysisHelper;
import kd.macc.iba.trend.roleindex.service.IndexRecommendedHelper;
import kd.macc.iba.util.FgptasLicenseUtil;

public class DialogueFormPlugin extends AbstractBillPlugIn {
	private static final Log log = LogFactory.getLog(DialogueFormPlugin.class);

	/**
	 * Control keys: the iframe hosting the chat page, and the flex panel that holds the privacy
	 * dialogs in its place.
	 */
	private static final String IFRAMEAP = "iframeap";
	private static final String FLEXCONTENT = "content";
	/**
	 * Relative page path, with backslash separators, used as the iframe source.
	 */
	private static final String URL = "kingdee\\fias\\iba_diagnosis_chat\\default.html";
	private static final String USERINFO = "userinfo";
	private static final String HISTORY = "history";
	private static final String CHAT_LIST = "chatlist";
	private static final String MODIFY_HISTORY = "modifyhistory";
	private static final String DELETE_HISTORY = "deletehistory";
	private static final String PRIVACY = "privacy";
	private static final String H5_ENTRANCE = "entrance";
	private static final String INFO = "info";
	private static final String ID = "id";
	private static final String AVATAR = "avatar";
	private static final String TITLE = "title";
	private static final String DESCRIPTION = "description";
	private static final String SKILLS = "skills";
	private static final String POSITION = "position";
	private static final String COSMIC = "cosmic";
	private static final String ISDEFAULT = "isdefault";

	@Override
	public void initialize() {
		// The source is set in initialize, before data binding, so the page is loading before it
		// can send any custom events.
		IFrame iframe = getControl(IFRAMEAP);
		iframe.setSrc(URL);
	}

	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		// The cached urlprefix is written back under the same key only when both the client
		// context path and the cached value are non-empty, so an empty cache stays empty.
		String url = RequestContext.get().getClientFullContextPath();
		if(StringUtils.isNotEmpty(url)){
			String value = (String)AppCacheServiceHelper.get("urlprefix");
			if(StringUtils.isNotEmpty(value)){
				AppCacheServiceHelper.put("urlprefix", value);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs eventArgs) {
		super.preOpenForm(eventArgs);

		// 检查授权
		FgptasLicenseUtil.checkGroupLicense(eventArgs);
	}

	@Override
	public void customEvent(CustomEventArgs event) {
		// The raw event arguments are logged at info level for every message, before any
		// validation.
		log.info("eventName: {}, eventArgs: {}", event.getEventName(), event.getEventArgs());
		if (StringUtils.isEmpty(event.getEventArgs())) {
			log.warn("customEvent() end. error: getEventArgs() is empty");
			return;
		}

		// Only the "content" entry of the parsed arguments is used, and it must itself be a JSON
		// object, since it is cast to a Map below.
		Map<String, Object> argMap = SerializationUtils.fromJsonString(event.getEventArgs(), LinkedHashMap.class);
		Object content = argMap.get("content");
		if (content == null) {
			log.error("customEvent() end. error: content is null");
			return;
		}

		Map<String, Object> contentMap = (Map<String, Object>) content;
		String msgType = (String) contentMap.get("msgType");
		if (StringUtils.isEmpty(msgType)) {
			log.error("customEvent() end. error: mgsType is empty");
			return;
		}

		// 指标订阅服务消息，type = indexsubscription.<方法>
		if (msgType.startsWith("indexsubscription.")) {

			// The prefix is stripped: a msgType of indexsubscription.x gives subMethod x. The
			// reply still carries the full msgType, so the page can match it to its request.
			String subMethod = msgType.substring("indexsubscription.".length());
			Object result = IndexSubscriptionService.dispatch(subMethod, contentMap);
			postMessage(result, msgType);

		} else {
			// Each case replies under the request's own msgType, and unknown types get an empty
			// list. The privacy and entrance cases reply by changing the view instead of posting,
			// and validation failures return without any reply.
			switch (msgType) {
				case INFO:
					// Loads one task-flow record by a fixed number. If none exists, an error is
					// shown and no reply is posted.
					DynamicObject agent = BusinessDataServiceHelper.loadSingle("gai_process", new QFilter("number", "=", "process-2503289E1C1386").toArray());

					if (agent == null) {
						getView().showErrorNotification(ResManager.loadKDString("未配置任务流，请联系管理员。", "DialogueFormPlugin_7", "macc-iba-formplugin", new Object[0]));
						return;
					}
					DynamicObjectCollection gaiAgentStart = agent.getDynamicObjectCollection("entryentity_suggestedask");

					// The reply is a one-element list. Its id is a fresh random UUID on every info
					// request, so it is not stable between calls.
					List<Map<String, Object>> emps = new ArrayList<>(1);
					Map<String, Object> empMap = new HashMap<>(2);
					empMap.put(ID, UUID.randomUUID().toString());
					empMap.put(AVATAR, "");
					empMap.put(TITLE, agent.getString("name"));
					empMap.put(POSITION, "");
					empMap.put(COSMIC, false);
					empMap.put(ISDEFAULT, false);
					empMap.put(DESCRIPTION, Collections.emptyList());

					List<Map<String, Object>> agentList = new ArrayList<>(1);
					Map<String, Object> agentMap = new HashMap<>(8);
					// The record's primary key is used as both skillType and skillId.
					agentMap.put("skillType", agent.getPkValue());
					agentMap.put("skill", agent.getString("name"));
					agentMap.put("skillId", agent.getPkValue());
					agentMap.put("img", "");
					agentMap.put("des", agent.getString("servicedesc"));
					agentMap.put("bgcolor", "linear-gradient(93deg, #ECF7FF 9%, #EAF6FF 73%)");
					List<Map<String, Object>> recommendList = new ArrayList<>(1);

					// Each suggested-ask entry row becomes one recommend item holding the row key
					// and its question text, in entry order. An empty entry yields an empty list.
					for (int i = 0; i < gaiAgentStart.size(); i++) {
						DynamicObject question = gaiAgentStart.get(i);
						Map<String, Object> recommend = new HashMap<>(2);
						recommend.put("id", question.getPkValue());
						recommend.put("intro", question.getString("question"));
						recommendList.add(recommend);
					}
					agentMap.put("recommend", recommendList);
					agentList.add(agentMap);
					empMap.put(SKILLS, agentList);
					emps.add(empMap);
					postMessage(emps, msgType);
					break;

				case USERINFO:
					long currentUserId = UserServiceHelper.getCurrentUserId();
					List<Long> userId = new ArrayList<>(1);
					userId.add(currentUserId);
					// The avatar map is keyed by user id, so a user without an avatar path gets a
					// null avatar.
					Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(userId, true);
					String avatar = userAvatarPath.get(RequestContext.get().getCurrUserId());
					String userName = RequestContext.get().getUserName();
					Map<String, Object> userMap = new HashMap<>(3);
					userMap.put("userid", currentUserId);
					userMap.put("avatar", avatar);
					userMap.put("name", userName);
					userMap.put("org", TrendAnalysisHelper.getCurrentUserDefaultOrgName());
					postMessage(userMap, msgType);
					break;

				case PRIVACY:
					// Shows the content panel and opens the user agreement in it. Closing that
					// dialog comes back as closefsp and repeats the privacy check.
					getView().setVisible(Boolean.TRUE, FLEXCONTENT);
					openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
					break;

				case H5_ENTRANCE:
					// A missing sourceType becomes an empty string. It is cached because
					// closedCallBack has only the page cache to recover the entrance.
					String h5Entrance = (String) Optional.ofNullable(contentMap.get("sourceType")).orElseGet(() -> "");
					getView().getPageCache().put(H5_ENTRANCE, h5Entrance);
					contentViewUpdate(h5Entrance);
					break;

				case HISTORY:
					String name = (String) contentMap.get("name");
					List<Map<String, Object>> recentHistory = WorkflowDialogueHelper.queryRecentChatHistory(name);
					postMessage(recentHistory, msgType);
					break;

				case CHAT_LIST:
					String number = (String) contentMap.get("number");
					List<Map<String,Object>> list = WorkflowDialogueHelper.queryChatHistory(number);
					postMessage(list, msgType);
					break;

				case MODIFY_HISTORY:
					String modifyName = (String) contentMap.get("name");
					String modifyNumber = (String) contentMap.get("number");
					// Checks run in a fixed order: empty name, then a name longer than 25
					// characters, then an empty number. For example, a 26-character name is
					// rejected and a 25-character one passes. Each failure shows a tip and posts
					// nothing.
					if (StringUtils.isEmpty(modifyName)){
						getView().showTipNotification(ResManager.loadKDString("请输入历史对话名字。", "DialogueFormPlugin_0", "macc-iba-formplugin", new Object[0]));
						return;
					}
					if (modifyName.length() > 25) {
						getView().showTipNotification(ResManager.loadKDString("历史对话名字长度不能超过25。", "DialogueFormPlugin_1", "macc-iba-formplugin", new Object[0]));
						return;
					}
					if (StringUtils.isEmpty(modifyNumber)){
						getView().showTipNotification(ResManager.loadKDString("请选择历史对话。", "DialogueFormPlugin_2", "macc-iba-formplugin", new Object[0]));
						return;
					}
					boolean success = ChatHistoryHelper.modifyHistory(modifyNumber, modifyName);
					postMessage(success, msgType);
					break;

				case DELETE_HISTORY:
					String delNumber = (String) contentMap.get("number");
					// Unlike the rename case, the number is passed on without a check. The page
					// receives the boolean outcome.
					boolean delSuccess = ChatHistoryHelper.deleteHistory(delNumber);
					postMessage(delSuccess, msgType);
					break;
					case "indexrisk":
						Map<String, Object> otherInput = new HashMap<>(1);
						// The risk strategy receives the current user id in its extra input map
						// and null for its second argument. Its result is cast to IndexRiskResult.
						otherInput.put("userId", RequestContext.get().getCurrUserId());
						StrategyService service = StrategyFactory.getStrategy("indexrisk");
						IndexRiskResult result = (IndexRiskResult)service.execute("indexrisk", null, otherInput);
						postMessage(result, msgType);
						break;

					case "indexrecommendedindex":
						List<IndexRecommendedDto> indexRecommendedDtos = IndexRecommendedHelper.queryRecommendedIndex();
						postMessage(indexRecommendedDtos,msgType);
						break;

					case "report.history":
						List<IndexRptHistoryDto> reportHistory = IndexRptHistoryHelper.queryRptHistory();
						postMessage(reportHistory,msgType);
						break;

				default:
					// Unknown message types still get a reply, an empty list, so the page is not
					// left waiting.
					postMessage(Collections.emptyList(), msgType);
			}
		}

	}

	/**
	 * @Description H5入口更新内容视图
	 */
	private void contentViewUpdate(String h5Entrance) {
		// The two panels are toggled opposite each other. When agreement holds, the iframe shows
		// and the content panel hides. Otherwise the content panel stays visible to host whatever
		// dialog the check opened.
		Boolean agreePrivacy = isAgreePrivacy(h5Entrance);
		getView().setVisible(!agreePrivacy, FLEXCONTENT);
		getView().setVisible(agreePrivacy, IFRAMEAP);
	}

	/**
	 * @Description PostMessage
	 */
	public void postMessage(Object content, String msgType) {
		// The reply type is set to the request's msgType so the page can pair replies with
		// requests, and the content is passed on unchanged.
		IFrame iframe = getControl(IFRAMEAP);
		IFrameMessage message = new IFrameMessage();
		message.setType(msgType);
		message.setOrigin("*");
		message.setContent(content);
		iframe.postMessage(message);
	}

	/**
	 * @Description 隐私政策判断
	 */
	private Boolean isAgreePrivacy(String entrance) {
		// Branches are tested in order: request error, then an unsigned tenant seen by an admin or
		// by a non-admin, then a signed tenant with an unsigned user. Only the final branch and a
		// successful automatic signing return true.
		Map<String, Boolean> agreePrivacy = PrivacyUtil.isAgreePrivacy();
		if (agreePrivacy.get("error")) {
			String msg = ResManager.loadKDString("请求GPT开发平台协议出错", "DialogueFormPlugin_3", "macc-iba-formplugin", new Object[0]);
			getView().showErrorNotification(msg);
			return Boolean.FALSE;
		} else if (agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
			openDialog("gai_privacy_agreement", "tenantAgreement", "tenantclosefsp");
			return Boolean.FALSE;
		} else if (!agreePrivacy.get("isAdmin") && !agreePrivacy.get("adminAgree")) {
			String msg = ResManager.loadKDString("您的企业还未签署苍穹GPT服务协议，请联系管理员进行签署。", "DialogueFormPlugin_4", "macc-iba-formplugin", new Object[0]);
			// This tip form gets no close callback and no buttons, so closing it never repeats the
			// check.
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("iba_privacy_tip");
			fsp.getOpenStyle().setShowType(ShowType.InContainer);
			fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
			fsp.setCustomParam("htmlTip", msg);
			fsp.setCustomParam("nobtn", "true");
			getView().showForm(fsp);
			return Boolean.FALSE;
		} else if (agreePrivacy.get("adminAgree") && !agreePrivacy.get("userAgree")) {
			// The comparison ignores case, and an empty entrance never equals the COSMICAPP code,
			// so only that entrance tries automatic signing.
			boolean isFromCosmicApp = StringUtils.equalsIgnoreCase(H5EntranceEnum.COSMICAPP.getCode(),entrance);
			if(isFromCosmicApp ){
				Boolean autoAgreeResult = autoAgreePrivacy();
				if(autoAgreeResult) {
					return Boolean.TRUE;
				} else {
					openDialog("iba_privacy_tip", "", "pricacytipfsp");
					return Boolean.FALSE;
				}
			} else {
				openDialog("iba_privacy_tip", "", "pricacytipfsp");
				return Boolean.FALSE;
			}
		} else {
			return Boolean.TRUE;
		}
	}
	/**
	 * @Description  自动签署用户隐私协议
	 */
	private Boolean autoAgreePrivacy() {
		// On failure the tip dialog is opened here. The caller then opens it again on the same
		// false result.
		boolean autoAgreeSuccess = PrivacyUtil.autoAgreePrivacy();
		if(autoAgreeSuccess){
			return Boolean.TRUE;
		} else {
			openDialog("iba_privacy_tip", "", "pricacytipfsp");
			return Boolean.FALSE;
		}
	}

	/**
	 * @Description 打开弹窗
	 */
	private void openDialog(String dialogType, String agreeType, String actionId) {
		// Every dialog fills the whole content panel and hides its close button. actionId decides
		// which branch of closedCallBack handles its closing.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(dialogType);
		fsp.getOpenStyle().setShowType(ShowType.InContainer);
		fsp.getOpenStyle().setTargetKey(FLEXCONTENT);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("100%");
		styleCss.setWidth("100%");
		fsp.getOpenStyle().setInlineStyleCss(styleCss);
		fsp.setCustomParam("agreementType", agreeType);
		fsp.setCustomParam("htmlTip", ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意隐私政策。", "DialogueFormPlugin_5", "macc-iba-formplugin", new Object[0]));
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		fsp.setShowClose(false);
		getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		// Null return data is treated as an empty string, so the emptiness test below covers both
		// cases.
		String returnData = (String) Optional.ofNullable(evt.getReturnData()).orElse("");
		// 隐私政策
		if ("closefsp".equals(actionId)) {
			String h5Entrance = getView().getPageCache().get(H5_ENTRANCE);
			contentViewUpdate(h5Entrance);
		} else if ("tenantclosefsp".equals(actionId)) {
			// Closing the tenant dialog without return data shows a reminder, but the check still
			// runs again.
			if (StringUtils.isEmpty(returnData)) {
				getView().showTipNotification(ResManager.loadKDString("为了给你提供更好的服务，请先阅读并同意服务政策。", "DialogueFormPlugin_6", "macc-iba-formplugin", new Object[0]));
			}
			String h5Entrance = getView().getPageCache().get(H5_ENTRANCE);
			contentViewUpdate(h5Entrance);
		} else if ("pricacytipfsp".equals(actionId)) {
			// Closing the tip leads to the user agreement. Closing that comes back as closefsp,
			// which repeats the check, so the tip, the agreement and the recheck always follow in
			// that order.
			openDialog("gai_privacy_agreement", "userAgreement", "closefsp");
		}
	}

}
