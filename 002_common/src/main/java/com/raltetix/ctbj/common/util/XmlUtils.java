/*
 * Wraps dom4j's elementTextTrim, which yields null for a missing child and reads the first child
 * with the given name.
 */
package com.raltetix.ctbj.common.util;

import org.dom4j.Element;

public class XmlUtils {

    /**
     * 子节点去除首尾空白的文本, 节点不存在时返回空串
     */
    public static String getTextTrim(Element element, String name) {
        String text = element.elementTextTrim(name);
        return text == null ? "" : text;
    }
}
