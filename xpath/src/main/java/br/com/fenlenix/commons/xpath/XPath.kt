/*
 * Parses an XML byte array once into a DOM document at construction, then answers XPath queries
 * and flattens the tree into a path-keyed map. Input goes through a BOM-stripping stream decoded
 * as UTF-8, and the parser has external entities and DTD loading turned off. Each query method
 * compiles its expression anew and evaluates it against the shared, read-only document.
 */
package br.com.fenlenix.commons.xpath

import javax.xml.transform.TransformerFactory

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

import org.apache.commons.io.input.BOMInputStream
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

@Deprecated("Usar br.com.fenlenix.commons.xml.xpath.XPath")
class XPath(var byteArray: ByteArray) {
    /**
     * Both secondary constructors read the whole source into memory and delegate, so parsing
     * always happens in init on a byte array.
     */
    constructor(stream: InputStream) : this(stream.readBytes())
    constructor(file: File) : this(file.readBytes())

    private val xp = XPathFactory.newInstance().newXPath()
    private val xmlDocument: Document

    init {
        val inputStream = ByteArrayInputStream(byteArray)
        // BOMInputStream skips a leading UTF-8 byte order mark, so the parser never sees it ahead
        // of the prolog.
        val bis = BOMInputStream(inputStream)
        val br = InputStreamReader(bis, "UTF-8")
        val inputSource = InputSource(br)
        inputSource.encoding = "UTF-8"
        val factory = DocumentBuilderFactory.newInstance()
        // Do not resolve external entities or DTDs
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        factory.isExpandEntityReferences = false
        xmlDocument = factory.newDocumentBuilder().parse(inputSource)
    }

    fun toMap(): Map<String, String> {
        val map: MutableMap<String, String> = mutableMapOf()

        // Builds keys from element names along the path, with attributes as "/@name". For <a
        // x="1"><b>t</b></a> the map gets "/a/@x" to "1" and "/a/b" to "t". Repeated sibling names
        // share a key, so the last non-blank value wins.
        fun visit(tag: String, node: Node) {
            if (node.hasAttributes()) {
                val atts = node.attributes
                for (i in 0 until atts.length) {
                    val att = atts.item(i)
                    val value = att.nodeValue
                    if (value.isNotBlank())
                        map["$tag/@${att.nodeName}"] = value
                }
            }

            if (node.hasChildNodes()) {
                val nodes = node.childNodes
                for (i in 0 until nodes.length) {
                    val n = nodes.item(i)
                    if (n.nodeType == Node.TEXT_NODE) {
                        val value = n.nodeValue
                        if (value.isNotBlank())
                            map[tag] = value
                    }
                    // Every child is visited, text nodes included. Those carry no attributes or
                    // children, so their "#text" path never reaches the map.
                    visit("$tag/${n.nodeName}", n)
                }
            }
        }

        val e = xmlDocument.documentElement
        visit("/${e.nodeName}", e)
        return map
    }

    /**
     * The greedy regex drops everything up to the last colon, so "ns:Root" becomes "Root".
     */
    fun getTagRaiz() = xmlDocument.documentElement.tagName.replace(Regex("^.*[:]"), "")

    fun exists(expression: String): Boolean {
        val expr = xp.compile(expression)
        // NODE evaluation yields the first matching node, or null when nothing matches.
        return expr.evaluate(xmlDocument, XPathConstants.NODE) != null
    }

    fun getValue(expression: String): String? {
        val expr = xp.compile(expression)
        val value = expr.evaluate(xmlDocument, XPathConstants.STRING) as String
        // STRING evaluation gives an empty string when nothing matches, so a missing node and an
        // empty value both come back as null.
        return if (value.isEmpty()) null else value
    }

    fun getValues(expression: String): List<String> {
        val expr = xp.compile(expression)

        val result = expr.evaluate(xmlDocument, XPathConstants.NODESET) as NodeList
        val list = mutableListOf<String>()
        for (i in 0 until result.length) {
            val node = result.item(i)
            // textContent joins the text of all descendants, so a matched element yields its full
            // nested text.
            list.add(node.textContent)
        }
        return list
    }

    fun toXML(expression: String): String? {
        val expr = xp.compile(expression)
        // Only the first match in document order is serialized.
        val node = expr.evaluate(xmlDocument, XPathConstants.NODE) as Node?
        if (node != null) {
            val buf = StringWriter()
            val xform = TransformerFactory.newInstance().newTransformer()
            xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
            xform.transform(DOMSource(node), StreamResult(buf))
            return buf.toString()
        } else return null
    }

    fun toXMLs(expression: String): List<String> {
        val expr = xp.compile(expression)

        // One transformer is built before the loop and reused for every matched node.
        val xform = TransformerFactory.newInstance().newTransformer()
        xform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")


        val result = expr.evaluate(xmlDocument, XPathConstants.NODESET) as NodeList
        val list = mutableListOf<String>()
        for (i in 0 until result.length) {
            val node = result.item(i)
            val buf = StringWriter()
            xform.transform(DOMSource(node), StreamResult(buf))
            list.add(buf.toString())
        }
        return list
    }

}
