/*
 * Holds notification settings; period and quantity stay null until set, unlike the emission
 * settings.
 */
package br.com.fenlenix.agentes.integrador.model.notificacao

class PropriedadesOperacaoDeNotificacao {

	var periodo: Long? = null
	var quantidade: Int? = null
	var diretorios: List<String> = ArrayList()
	var deletarArquivos: Boolean = false
}
