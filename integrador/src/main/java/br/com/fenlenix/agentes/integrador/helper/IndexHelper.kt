/*
 * Keeps an on-disk Lucene index with one entry per XML file, keyed by the MD5 hex of the file's
 * path. adicionarAoIndice(File) reads the file through XPath, picks key fields by root tag,
 * collects the CNPJ/CPF values and the emission date, and stores a status code: "0" on success, a
 * negative code on each failure kind. Other methods rewrite the status (atualizarOIndice), delete
 * entries, look entries up and count them by status. All of them share one lazily opened writer
 * and one lazily opened reader. The reader is a point-in-time view, so new writes show up only
 * after closeWriter commits them and closeReader lets the next query reopen it.
 */
package br.com.fenlenix.agentes.integrador.helper

import br.com.fenlenix.agentes.integrador.Propriedades
import br.com.fenlenix.agentes.integrador.controller.upload.ErroOperacaoUpload
import br.com.fenlenix.agentes.integrador.controller.upload.PropriedadesOperacaoDeUploadService
import br.com.fenlenix.agentes.integrador.exception.DadosNaoEncontradosException
import br.com.fenlenix.agentes.integrador.exception.DocumentoNaoTratadoException
import br.com.fenlenix.commons.xpath.XPath

import java.io.File
import java.nio.file.Path
import java.nio.file.Paths
import java.util.Date

import javax.xml.datatype.DatatypeConstants
import javax.xml.datatype.DatatypeFactory

import org.apache.lucene.analysis.standard.StandardAnalyzer
import org.apache.lucene.document.Document
import org.apache.lucene.document.Field
import org.apache.lucene.document.LongPoint
import org.apache.lucene.document.StoredField
import org.apache.lucene.document.StringField
import org.apache.lucene.index.DirectoryReader
import org.apache.lucene.index.IndexReader
import org.apache.lucene.index.IndexWriter
import org.apache.lucene.index.IndexWriterConfig
import org.apache.lucene.index.Term
import org.apache.lucene.queryparser.classic.QueryParser
import org.apache.lucene.search.BooleanClause
import org.apache.lucene.search.BooleanQuery
import org.apache.lucene.search.IndexSearcher
import org.apache.lucene.search.TermQuery
import org.apache.lucene.store.FSDirectory
import org.slf4j.LoggerFactory
import org.springframework.util.DigestUtils
import org.xml.sax.SAXParseException

object IndexHelper {

    /**
     * Fetched once, when the object is first used; its docEstabelecimentos list decides which
     * files count as permitted.
     */
    private val props = BeanLoader.getBean(PropriedadesOperacaoDeUploadService::class.java)
    private val log = LoggerFactory.getLogger(IndexHelper::class.java)
    /**
     * Index folder "indice" under the installation directory; both the writer and the reader open
     * this same path.
     */
    private val indice: Path = Paths.get(Propriedades.localInstalacao + File.separator + "indice")

    /**
     * Held open across calls and reset to null by closeWriter / closeReader, so the getters below
     * reopen on next use.
     */
    private var writer: IndexWriter? = null
    private var reader: IndexReader? = null

    /**
     * Opens the writer on first use only. Lucene lets a single IndexWriter hold a directory's
     * write lock, so a second process on the same folder fails here.
     */
    private val getWriter: IndexWriter?
        get() {
            if (writer == null) {
                val analyzer = StandardAnalyzer()
                val iwc = IndexWriterConfig(analyzer)
                // Appends to an existing index or creates a new one, so restarts keep earlier
                // entries.
                iwc.openMode = IndexWriterConfig.OpenMode.CREATE_OR_APPEND
                val dir = FSDirectory.open(indice)
                writer = IndexWriter(dir, iwc)
            }
            return writer
        }

    /**
     * Returns null until an index has been committed to the folder; every query method checks this
     * and returns an empty or zero result.
     */
    private val getReader: IndexReader?
        get() {
            if (reader == null) {
                val dir = FSDirectory.open(indice)
                // A writer whose changes are not yet committed leaves no index, so the reader
                // stays null until the first commit.
                if (DirectoryReader.indexExists(dir)) {
                    reader = DirectoryReader.open(dir)
                }
            }
            return reader
        }


    /**
     * Entries are always written, even on failure, so a bad file is recorded with an error status
     * instead of being retried as unknown.
     */
    fun adicionarAoIndice(file: File) {
        val doc = Document()
        // The id depends on the path only: the same content under another path gets a different
        // id, and a changed file at the same path keeps its id.
        val digest = file.digest()

        doc.add(StringField("id", digest, Field.Store.YES))
        doc.add(StringField("caminho", file.path, Field.Store.YES))
        doc.add(StringField("dataArquivo", file.lastModified().toString(), Field.Store.YES))

        // Replaced by the real root tag as soon as the XML is parsed, so the -2 branch stores the
        // unhandled tag's name.
        var tagRaiz = "naoDefinido"

        try {

            val xp = XPath(file)
            tagRaiz = xp.getTagRaiz()

            // Each handled root tag stores its own key fields and throws
            // DadosNaoEncontradosException when a required value is absent, which leads to status
            // -16.
            when (tagRaiz) {

                "root" -> {
                    val value = xp.getValue("/root/nfeProc/protNFe/infProt/chNFe")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado a 'chNFe' no arquivo")
                    doc.add(StringField("chaveNFe", value, Field.Store.YES))
                }

                "nfeProc" -> {
                    val value = xp.getValue("/nfeProc/protNFe/infProt/chNFe")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado a 'chNFe' no arquivo")
                    doc.add(StringField("chaveNFe", value, Field.Store.YES))
                }

                "procEventoNFe" -> {
                    var value = xp.getValue("/procEventoNFe/evento/infEvento/chNFe")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado a 'chNFe' no arquivo")
                    doc.add(StringField("chaveNFe", value, Field.Store.YES))
                    value = xp.getValue("/procEventoNFe/evento/infEvento/@Id")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado o '@Id' no arquivo")
                    // Keeps the Id attribute minus its first two characters; an Id of 54
                    // characters is stored with 52.
                    doc.add(StringField("idEvento", value.substring(2), Field.Store.YES))
                }

                "cteProc", "cteOSProc" -> {
                    // The XPath union covers both roots, so one query serves cteProc and
                    // cteOSProc.
                    val value = xp.getValue("/cteProc/protCTe/infProt/chCTe | /cteOSProc/protCTe/infProt/chCTe")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado a 'chCTe' no arquivo")
                    doc.add(StringField("chaveCTe", value, Field.Store.YES))
                }

                "procEventoCTe" -> {
                    var value = xp.getValue("/procEventoCTe/eventoCTe/infEvento/chCTe")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado a 'chCTe' no arquivo")
                    doc.add(StringField("chaveCTe", value, Field.Store.YES))
                    value = xp.getValue("/procEventoCTe/eventoCTe/infEvento/@Id")
                        ?: throw DadosNaoEncontradosException("Não foi encontrado o '@id' no arquivo")
                    doc.add(StringField("idEvento", value.substring(2), Field.Store.YES))
                }

                "ProcInutNFe", "procInutNFe" -> {
                    val value =
                        xp.getValue("/ProcInutNFe/inutNFe/infInut/@Id | procInutNFe/inutNFe/infInut/@Id")
                            ?: throw DadosNaoEncontradosException("Não foi encontrado o '@Id' no arquivo")
                    doc.add(StringField("idInutilizacao", value.substring(2), Field.Store.YES))
                }

                else -> throw DocumentoNaoTratadoException()
            }

            // tagRaiz is stored only here and in the -2 branch; entries from the other error
            // branches lack it.
            doc.add(StringField("tagRaiz", tagRaiz, Field.Store.YES))

            // Every CNPJ, CPF or CNPJDest element anywhere in the document counts, and a number
            // found twice is kept once.
            val docEstabelecimentos = xp.getValues("//CNPJ | //CPF | //CNPJDest").distinct()

            // One match against the configured list is enough. A null list throws here and the
            // file ends in the generic catch with status -999.
            val isPermitido = docEstabelecimentos.any { props.docEstabelecimentos!!.contains(it) }

            // A file without permission is still indexed with status "0"; it is only reported
            // through ErroOperacaoUpload.
            if (!isPermitido) {
                log.warn("Sem permissão para o arquivo: " + file.path)
                ErroOperacaoUpload.registrarSemPermissao(file)
            }

            // The first date found among the four elements is used. A missing or badly formed date
            // makes the parse below throw, which gives status -999.
            val value = xp.getValue("//dhEmi | //dEmi | //dhEvento | //dhRecbto")

            val dataEmissao = DatatypeFactory.newInstance().let {
                val gc = it.newXMLGregorianCalendar(value)
                // sem fuso definido, a data é interpretada no fuso padrão
                gc.timezone = DatatypeConstants.FIELD_UNDEFINED
                gc.toGregorianCalendar().time
            }

            // The LongPoint serves the range queries on dataEmissao, and the StoredField lets
            // atualizarOIndice read the value back.
            doc.add(LongPoint("dataEmissao", dataEmissao.time))
            doc.add(StoredField("dataEmissao", dataEmissao.time))

            docEstabelecimentos.forEach { e ->
                doc.add(StringField("docEstabelecimento", e, Field.Store.YES))
            }

            // Success status; the same id replaces any previous entry for this path.
            doc.add(StringField("status", "0", Field.Store.YES))
            adicionarAoIndice(Term("id", digest), doc)

        } catch (e: DadosNaoEncontradosException) {
            ErroOperacaoUpload.registrarErro(file, e.message.toString())
            log.error("Dados não encontrados: " + file.path + ", " + e.message)
            doc.add(StringField("status", "-16", Field.Store.YES))
            adicionarAoIndice(Term("id", digest), doc)

        } catch (e: DocumentoNaoTratadoException) {

            ErroOperacaoUpload.registrarNaoTratado(file)
            log.error("O documento não é tratado pelo sistema: " + file.path)
            doc.add(StringField("status", "-2", Field.Store.YES))
            doc.add(StringField("tagRaiz", tagRaiz, Field.Store.YES))
            adicionarAoIndice(Term("id", digest), doc)

        } catch (e: SAXParseException) {

            ErroOperacaoUpload.registrarErro(file, "Documento mal formatado. -> " + e.message)
            log.error("Documento mal formatado: " + file.path + ", " + e.message)
            doc.add(StringField("status", "-5", Field.Store.YES))
            adicionarAoIndice(Term("id", digest), doc)

        } catch (e: Exception) {

            log.error(e.message, e)
            ErroOperacaoUpload.registrarErro(file, "Um erro ocorreu ao tentar indexar o arquivo. -> " + e.message)
            log.error("Um erro ocorreu ao tentar indexar o arquivo: " + file.path + ", " + e.message)
            doc.add(StringField("status", "-999", Field.Store.YES))
            adicionarAoIndice(Term("id", digest), doc)
        }

    }

    /**
     * updateDocument deletes every entry whose term matches and then adds the document, so each id
     * keeps one entry.
     */
    fun adicionarAoIndice(term: Term, document: Document) {
        getWriter?.updateDocument(term, document)
    }

    /**
     * Rebuilds an entry with a new status. It expects the document to carry tagRaiz, dataEmissao
     * and the other fields that only a successful adicionarAoIndice(File) writes; a missing one
     * makes add or numericValue fail.
     */
    fun atualizarOIndice(document: Document, status: String) {

        val copy = Document()

        // Copies the key fields of each root tag handled by adicionarAoIndice(File); an unknown
        // tag adds none.
        val s = document.get("tagRaiz")
        if (s != null) {
            when (s) {
                "nfeProc", "root" -> copy.add(document.getField("chaveNFe"))
                "procEventoNFe" -> {
                    copy.add(document.getField("chaveNFe"))
                    copy.add(document.getField("idEvento"))
                }
                "cteProc" -> copy.add(document.getField("chaveCTe"))
                "cteOSProc" -> copy.add(document.getField("chaveCTe"))
                "procEventoCTe" -> {
                    copy.add(document.getField("chaveCTe"))
                    copy.add(document.getField("idEvento"))
                }
                "ProcInutNFe" -> copy.add(document.getField("idInutilizacao"))
                "procInutNFe" -> copy.add(document.getField("idInutilizacao"))
            }
        }

        copy.add(document.getField("id"))
        copy.add(document.getField("caminho"))
        copy.add(document.getField("tagRaiz"))
        // A document read back from the index holds stored values only, so the point needed by
        // range queries is rebuilt from the stored number.
        copy.add(LongPoint("dataEmissao", document.getField("dataEmissao").numericValue().toLong()))
        copy.add(StoredField("dataEmissao", document.getField("dataEmissao").numericValue().toLong()))
        copy.add(document.getField("dataArquivo"))
        copy.add(StringField("status", status, Field.Store.YES))

        // Every stored docEstabelecimento value is carried over, so the permission and CNPJ
        // filters still match the new entry.
        val fields = document.getFields("docEstabelecimento")
        for (it in fields) {
            copy.add(it)
        }
        // Replaces the old entry with the same id, leaving a single entry for that id.
        getWriter?.updateDocument(Term("id", copy["id"]), copy)
    }

    fun deletarDoIndice(document: Document) {
        // Affects the reader only after a commit and a reopen.
        getWriter?.deleteDocuments(Term("id", document["id"]))
    }

    fun deletarDoIndice(file: File) {
        getWriter?.deleteDocuments(Term("id", file.digest()))
    }

    /**
     * True only when an entry exists for this path and its stored lastModified equals the file's
     * current one.
     */
    fun isArquivoIndexado(file: File): Boolean {

        if (getReader == null) {
            return false
        }

        val searcher = IndexSearcher(getReader)
        val query = TermQuery(Term("id", file.digest()))
        val td = searcher.search(query, 1)

        if (td.totalHits.value == 0L) {
            return false
        }

        val d = td.scoreDocs.map { searcher.doc(it.doc) }.first()

        // Compares as strings because dataArquivo was stored as lastModified().toString().
        if (d["dataArquivo"] == file.lastModified().toString()) {
            return true
        }

        // A stale entry for a changed file is deleted and false is returned, so the caller can
        // index the file again.
        deletarDoIndice(d)
        return false
    }

    /**
     * Only status "1" counts as integrated; a null document gives false.
     */
    fun isArquivoIntegrado(document: Document?): Boolean {
        return document?.let { "1" == it["status"] } ?: false
    }

    fun isArquivoIntegrado(file: File): Boolean {
        val doc = getDocument(file)
        return doc?.let { "1" == it["status"] } ?: false
    }

    fun getDocument(file: File): Document? {
        return findByID(file.digest())
    }

    /**
     * All four filters must match. An empty docEstabelecimentos or tagsRaiz list yields a boolean
     * query with no clauses, which matches nothing, so the result is empty.
     */
    fun listar(status: String, qtd: Int, dataCorte: Date, docEstabelecimentos: List<String>, tagsRaiz: List<String>): List<Document> {

        if (getReader == null) {
            return ArrayList()
        }

        val query1 = TermQuery(Term("status", status))
        val queryBuilderCnpjs = BooleanQuery.Builder()
        // SHOULD clauses inside a MUST group: a document matches if it has any one of the numbers.
        docEstabelecimentos.map { TermQuery(Term("docEstabelecimento", it)) }.forEach { queryBuilderCnpjs.add(it, BooleanClause.Occur.SHOULD) }
        val queryBuilderTagsRaiz = BooleanQuery.Builder()
        tagsRaiz.map { TermQuery(Term("tagRaiz", it)) }.forEach { queryBuilderTagsRaiz.add(it, BooleanClause.Occur.SHOULD) }
        // Both bounds are inclusive, so an emission at exactly dataCorte is returned.
        val query2 = LongPoint.newRangeQuery("dataEmissao", dataCorte.time, Long.MAX_VALUE)
        val queryBuilder = BooleanQuery.Builder()
        queryBuilder.add(query1, BooleanClause.Occur.MUST)
        queryBuilder.add(query2, BooleanClause.Occur.MUST)
        queryBuilder.add(queryBuilderCnpjs.build(), BooleanClause.Occur.MUST)
        queryBuilder.add(queryBuilderTagsRaiz.build(), BooleanClause.Occur.MUST)

        val searcher = IndexSearcher(getReader)
        val tp = searcher.search(queryBuilder.build(), qtd)
        return tp.scoreDocs.map { searcher.doc(it.doc) }
    }

    /**
     * Same as above for one root tag, without the CNPJ filter.
     */
    fun listar(status: String, qtd: Int, dataCorte: Date, tagRaiz: String): List<Document> {

        if (getReader == null) {
            return ArrayList()
        }

        val query1 = TermQuery(Term("status", status))
        val query2 = TermQuery(Term("tagRaiz", tagRaiz))
        val query3 = LongPoint.newRangeQuery("dataEmissao", dataCorte.time, Long.MAX_VALUE)

        val builder = BooleanQuery.Builder()
        builder.add(query1, BooleanClause.Occur.MUST)
        builder.add(query2, BooleanClause.Occur.MUST)
        builder.add(query3, BooleanClause.Occur.MUST)

        val searcher = IndexSearcher(getReader)
        val tp = searcher.search(builder.build(), qtd)
        return tp.scoreDocs.map { searcher.doc(it.doc) }
    }

    /**
     * At most qtd documents with the given status, in Lucene's result order.
     */
    fun listar(status: String, qtd: Int): List<Document> {

        if (getReader == null) {
            return ArrayList()
        }

        val query1 = TermQuery(Term("status", status))
        val searcher = IndexSearcher(getReader)
        val tp = searcher.search(query1, qtd)
        return tp.scoreDocs.map { searcher.doc(it.doc) }
    }

    /**
     * Counts entries whose status is "1" or "6"; a document matches if either clause does.
     */
    fun totalIntegrado(): Int {

        if (getReader == null) {
            return 0
        }

        val status1 = TermQuery(Term("status", "1"))
        val status2 = TermQuery(Term("status", "6"))

        val query = BooleanQuery.Builder()
        query.add(status1, BooleanClause.Occur.SHOULD)
        query.add(status2, BooleanClause.Occur.SHOULD)

        val searcher = IndexSearcher(getReader)
        return searcher.count(query.build())
    }

    fun totalEventosAguardandoDocumentosPendentes(): Int {

        if (getReader == null) {
            return 0
        }

        val query = TermQuery(Term("status", "-17"))
        val searcher = IndexSearcher(getReader)
        return searcher.count(query)
    }

    /**
     * Counts the three error codes written by adicionarAoIndice(File): -5, -16 and -999.
     */
    fun totalArquivosComErro(): Int {

        if (getReader == null) {
            return 0
        }

        val status1 = TermQuery(Term("status", "-5"))
        val status2 = TermQuery(Term("status", "-16"))
        val status3 = TermQuery(Term("status", "-999"))

        val query = BooleanQuery.Builder()
        query.add(status1, BooleanClause.Occur.SHOULD)
        query.add(status2, BooleanClause.Occur.SHOULD)
        query.add(status3, BooleanClause.Occur.SHOULD)

        val searcher = IndexSearcher(getReader)
        return searcher.count(query.build())
    }

    fun totalArquivosNaoTrataveis(): Int {

        if (getReader == null) {
            return 0
        }

        val query1 = TermQuery(Term("status", "-2"))

        val searcher = IndexSearcher(getReader)
        return searcher.count(query1)
    }

    /**
     * Counts entries that have any docEstabelecimento but none of the given numbers.
     */
    fun totalArquivosSemPermissao(docEstabelecimentos: List<String>): Int {

        if (getReader == null) {
            return 0
        }

        // Returns early so the query string never holds an empty "NOT ()".
        if (docEstabelecimentos.isEmpty()) {
            return 0
        }

        // For the list ["111", "222"] the query becomes "docEstabelecimento:[* TO *] AND NOT (111
        // OR 222)"; bare terms go to the default field docEstabelecimento.
        val ors = docEstabelecimentos.joinToString(separator = " OR ")

        val query = QueryParser("docEstabelecimento", StandardAnalyzer())
                .parse("docEstabelecimento:[* TO *] AND NOT ($ors)")

        val searcher = IndexSearcher(getReader)
        return searcher.count(query)
    }

    /**
     * Counts, without loading documents, what the first listar overload would return for this
     * status, date and numbers, ignoring root tags; an empty list again gives zero.
     */
    fun contador(status: String, dataCorte: Date, docEstabelecimentos: List<String>): Int {

        if (getReader == null) {
            return 0
        }

        val query1 = TermQuery(Term("status", status))
        val query2 = LongPoint.newRangeQuery("dataEmissao", dataCorte.time, Long.MAX_VALUE)
        val queryBuilderCnpjs = BooleanQuery.Builder()
        docEstabelecimentos.map { TermQuery(Term("docEstabelecimento", it)) }.forEach { queryBuilderCnpjs.add(it, BooleanClause.Occur.SHOULD) }

        val queryBuilder = BooleanQuery.Builder()
        queryBuilder.add(query1, BooleanClause.Occur.MUST)
        queryBuilder.add(query2, BooleanClause.Occur.MUST)
        queryBuilder.add(queryBuilderCnpjs.build(), BooleanClause.Occur.MUST)

        val searcher = IndexSearcher(getReader)
        return searcher.count(queryBuilder.build())
    }

    /**
     * Counts entries emitted from the epoch up to the cutoff, both bounds inclusive.
     */
    fun totalIgnoradosPelaDataDeCorte(dataDeCorte: Date): Int {

        if (getReader == null) {
            return 0
        }

        val query = LongPoint.newRangeQuery("dataEmissao", 0, dataDeCorte.time)

        val searcher = IndexSearcher(getReader)
        return searcher.count(query)
    }

    /**
     * Finds the first entry with this root tag and key.
     */
    fun findByTagAndChave(tagRaiz: String, chave: String): Document? {

        if (getReader == null) {
            return null
        }

        // Only these three tags are looked up; entries stored under "root" carry chaveNFe too but
        // are not found through "nfeProc", because the tag term must match exactly.
        val field = when (tagRaiz) {
            "cteProc", "cteOSProc" -> "chaveCTe"
            "nfeProc" -> "chaveNFe"
            else -> return null
        }

        // Term queries, as both fields were indexed untokenised: an analyzer would lowercase the tag.
        val query = BooleanQuery.Builder()
            .add(TermQuery(Term("tagRaiz", tagRaiz)), BooleanClause.Occur.MUST)
            .add(TermQuery(Term(field, chave)), BooleanClause.Occur.MUST)
            .build()

        val searcher = IndexSearcher(getReader)
        val tp = searcher.search(query, 1)
        // totalHits can exceed the one document requested; toIntExact throws if the count does not
        // fit in an Int.
        val totalHits = Math.toIntExact(tp.totalHits.value)

        if (totalHits == 0) {
            return null
        }

        val sd = tp.scoreDocs.first()
        return searcher.doc(sd.doc)

    }

    /**
     * Loads the entry whose id equals the given MD5 hex, or null when the index or the entry is
     * absent.
     */
    fun findByID(id: String): Document? {

        if (getReader == null) {
            return null
        }

        val searcher = IndexSearcher(getReader)
        val query = TermQuery(Term("id", id))
        val tp = searcher.search(query, 1)

        val totalHits = Math.toIntExact(tp.totalHits.value)

        if (totalHits == 0) {
            return null
        }

        val sd = tp.scoreDocs.first()
        return searcher.doc(sd.doc)
    }

    /**
     * numDocs leaves out deleted entries, as seen by the current reader snapshot.
     */
    fun totalIndexado(): Int {
        return getReader?.numDocs() ?: 0
    }

    /**
     * After this the next query opens a new reader that sees every change committed since.
     */
    fun closeReader() {
        getReader?.close()
        reader = null
    }

    /**
     * Closing commits pending changes by default, so calling this before closeReader makes recent
     * writes visible to the next reader.
     */
    fun closeWriter() {
        getWriter?.close()
        writer = null
    }

    /**
     * MD5 hex of the path string, not of the content; this is the value stored and looked up as
     * "id".
     */
    fun File.digest(): String {
        return DigestUtils.md5DigestAsHex(this.path.toByteArray())
    }

}
