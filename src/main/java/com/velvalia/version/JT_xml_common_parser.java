package com.velvalia.version;

import android.util.Log;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析xml版本更新数据
 * 
 */
public class JT_xml_common_parser extends JT_abs_xml_parser{
	private final String TAG = JT_xml_common_parser.class.getSimpleName();
	private CheckVersionBackData checkVersionBackData;
	
	/**
	 * The result object is created in startDocument, so if parsing fails before that point the
	 * method returns whatever an earlier call left, or null on the first call.
	 */
	public CheckVersionBackData parse(String strXml){
    	SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);	// 否则 localName 为空
		try{
			SAXParser parser = factory.newSAXParser();
			parser.parse(getInputStream(strXml), new CheckVersionBackDataHandler());
			checkVersionBackData.printInfo();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return checkVersionBackData;
	}
	
	/**
	 * 版本检测返回数据处理类
	 * 
	 */
	class CheckVersionBackDataHandler extends DefaultHandler{
		// 开始解析文档
		@Override
		public void startDocument() throws SAXException{
			super.startDocument();
			// Each parse starts with a fresh result object and text buffer, so values from an
			// earlier document never carry over.
			checkVersionBackData = new CheckVersionBackData();
			m_Builder = new StringBuilder();
		}
		
		// 块数据
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			super.characters(ch, start, length);
			// SAX may split one text node over several callbacks, so chunks are appended and only
			// read at endElement.
			m_Builder.append(ch, start, length);
		}
		
		// 开始处理一个xml元素
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			m_Builder.setLength(0);	// 去掉元素前的空白

			if (localName.equalsIgnoreCase("product")){
				checkVersionBackData.version = attributes.getValue("version");
				// An element named "version" or "force_update" that ends later overwrites these
				// attribute values. A missing force_update attribute is skipped; a non-numeric one
				// throws NumberFormatException, which parse only logs.
				if (attributes.getValue("force_update") != null) {
					checkVersionBackData.force_update = Integer.parseInt(attributes.getValue("force_update"));
				}
			}
		}

		// 结束处理一个xml元素
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			
			Log.v(TAG, "localName:" + localName);
			
			if (localName.equalsIgnoreCase("code")){
				checkVersionBackData.code = Integer.parseInt(m_Builder.toString());
			}
			else if (localName.equalsIgnoreCase("message")){
				checkVersionBackData.message = m_Builder.toString();
			}
			else if (localName.equalsIgnoreCase("version")){
				checkVersionBackData.version = m_Builder.toString();
			}
			else if (localName.equalsIgnoreCase("download_url")){
				checkVersionBackData.downloadUrl = m_Builder.toString();
			}
			else if (localName.equalsIgnoreCase("desc")){
				checkVersionBackData.description = m_Builder.toString();
			}
			else if (localName.equalsIgnoreCase("force_update")){
				checkVersionBackData.force_update = Integer.parseInt(m_Builder.toString());
			}
			
			// The buffer is cleared at every start and end tag, so an element's text holds only what
			// came after its own start tag or its last child's end tag. Text from a parent that
			// precedes its children is dropped.
			m_Builder.setLength(0);
		}
	}
}
