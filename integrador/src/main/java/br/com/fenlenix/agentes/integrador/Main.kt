/*
 * Spring Boot configuration root with scheduling enabled; its package anchors component scanning.
 */
package br.com.fenlenix.agentes.integrador

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.scheduling.annotation.EnableScheduling

@SpringBootApplication
@EnableScheduling
class Main
