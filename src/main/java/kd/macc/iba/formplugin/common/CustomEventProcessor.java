package kd.macc.iba.formplugin.common;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 自定义事件处理器
 */
public interface CustomEventProcessor {
    /**
     * 是否支持处理
     */
    boolean isSupport(CustomEventArgs eventArgs);

    /**
     * 处理事件
     */
    void process(CustomEventArgs eventArgs, AbstractFormPlugin plugin);
}
