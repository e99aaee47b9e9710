package cn.lanroren.soe.client.utils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class XmlUtil {

    /**
     * Reads an XML file from the class path; path is a resource name such as "services.xml".
     */
    public static Document loadClassPathXml(String path) {
        try {
            return new SAXReader().read(XmlUtil.class.getClassLoader().getResource(path));
        } catch (DocumentException e) {
            throw new IllegalArgumentException("can't read " + path + " from the class path.", e);
        }
    }
}
