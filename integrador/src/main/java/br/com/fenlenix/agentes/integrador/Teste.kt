/*
 * Empty class with no members; it only declares the type Teste.
 */
package br.com.fenlenix.agentes.integrador

class Teste
