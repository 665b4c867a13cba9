/*
 * Turns exceptions caught in form plugins into either a thrown KDBizException or a notification on
 * a form view, optionally logging the full stack first. A business exception passes through with
 * its own message. Any other exception is wrapped, or shown, under a localized "unknown exception"
 * text with its message inserted. The one-argument overloads always log.
 */
package kd.macc.iba.formplugin.helper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class PluginExceptionHelper {

	private static final Log logger = LogFactory.getLog(PluginExceptionHelper.class);

	public static void throwKDBizException(Exception exception) {
		throwKDBizException(exception, true);
	}

	/**
	 * Returns silently on null, so callers can pass an optional exception; for any other input
	 * this method never returns normally.
	 */
	public static void throwKDBizException(Exception exception, boolean writeLog) {
		if (exception == null) {
			return;
		}
		if (writeLog) {
			logger.error(exception.getMessage(), exception);
		}
		//kdexception,直接抛出
		if (exception instanceof KDBizException) {
			throw (KDBizException) exception;
		}
		//其他异常，通过KDBizException包装一下抛出
		String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0",
				"macc-iba-formplugin", new Object[0]), exception.getMessage());
		// The original exception is kept as the cause, so its stack survives the wrapping; the
		// error code string is empty.
		throw new KDBizException(exception, new ErrorCode("", errorMessage), new Object[0]);
	}

	public static void showExceptionTip(Exception exception, IFormView formView) {
		showExceptionTip(exception, formView, true);
	}

	public static void showExceptionTip(Exception exception, IFormView formView, boolean writeLog) {
		if (exception == null || formView == null) {
			return;
		}
		if (writeLog) {
			logger.error(exception.getMessage(), exception);
		}
		//kdexception,直接获取显示
		if (exception instanceof KDBizException) {
			// A business exception is shown as a tip with its own message, while any other
			// exception is shown as an error.
			formView.showTipNotification(exception.getMessage());
		}
		else {
			//其他异常，指定固定提示
			String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "PluginExceptionHelper_0",
					"macc-iba-formplugin", new Object[0]), exception.getMessage());
			formView.showErrorNotification(errorMessage);
		}
	}

}
