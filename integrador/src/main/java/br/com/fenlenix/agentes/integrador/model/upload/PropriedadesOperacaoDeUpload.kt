/*
 * Holds upload settings and compares them by value. equals, hashCode and toString all cover the
 * same seven properties, so two instances with equal lists, period, cutoff text, counts and flag
 * are equal and hash alike.
 */
package br.com.fenlenix.agentes.integrador.model.upload

class PropriedadesOperacaoDeUpload {
	var docEstabelecimentos: List<String> = ArrayList()
	var diretorios: List<String> = ArrayList()
	var periodo: Long = 45000
	/**
	 * The cutoff is kept as plain text, so equality compares the string and two spellings of the
	 * same instant count as different.
	 */
	var dataDeCorte: String = "2008-01-01 00:00:00"
	var quantidadeParaIntegrar: Int = 50
	var quantidadeParaIndexar: Int = 100
	var deletarArquivosIntegrados: Boolean = false

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// This requires an exact class match, so a subclass instance never equals a base instance.
		if (javaClass != other?.javaClass) return false

		other as PropriedadesOperacaoDeUpload

		if (docEstabelecimentos != other.docEstabelecimentos) return false
		if (diretorios != other.diretorios) return false
		if (periodo != other.periodo) return false
		if (dataDeCorte != other.dataDeCorte) return false
		if (quantidadeParaIntegrar != other.quantidadeParaIntegrar) return false
		if (quantidadeParaIndexar != other.quantidadeParaIndexar) return false
		if (deletarArquivosIntegrados != other.deletarArquivosIntegrados) return false

		return true
	}

	override fun hashCode(): Int {
		var result = docEstabelecimentos.hashCode()
		result = 31 * result + diretorios.hashCode()
		result = 31 * result + periodo.hashCode()
		result = 31 * result + dataDeCorte.hashCode()
		// The Int counts are added directly because an Int's hash is its own value, and any
		// overflow simply wraps.
		result = 31 * result + quantidadeParaIntegrar
		result = 31 * result + quantidadeParaIndexar
		result = 31 * result + deletarArquivosIntegrados.hashCode()
		return result
	}

	override fun toString(): String {
		return "PropriedadesOperacaoDeUpload(docEstabelecimentos=$docEstabelecimentos, diretorios=$diretorios, periodo=$periodo, dataDeCorte='$dataDeCorte', quantidadeParaIntegrar=$quantidadeParaIntegrar, quantidadeParaIndexar=$quantidadeParaIndexar, deletarArquivosIntegrados=$deletarArquivosIntegrados)"
	}
}
