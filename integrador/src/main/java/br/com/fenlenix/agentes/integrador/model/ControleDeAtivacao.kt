/*
 * Holds five nullable integer status fields, each null until a caller sets it.
 */
package br.com.fenlenix.agentes.integrador.model

class ControleDeAtivacao {
    var statusIntegrador: Int? = null
    var statusOperacaoDownload: Int? = null
    var statusOperacaoUpload: Int? = null
    var statusOperacaoEmissao: Int? = null
    var statusOperacaoNotificacao: Int? = null
}
