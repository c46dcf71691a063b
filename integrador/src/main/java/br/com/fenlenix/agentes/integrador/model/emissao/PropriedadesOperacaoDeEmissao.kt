/*
 * Holds emission settings with defaults: quantity 15, period 45000, and file deletion off.
 */
package br.com.fenlenix.agentes.integrador.model.emissao

class PropriedadesOperacaoDeEmissao {

	var diretorios: List<String> = ArrayList()
	var quantidade: Int = 15
	var periodo: Long = 45000
	var deletarArquivos: Boolean = false
}
