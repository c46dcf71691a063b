package br.com.fenlenix.agentes.integrador.helper

import org.springframework.context.annotation.AnnotationConfigApplicationContext

/**
 * Helper para carregar beans spring.
 *
 */
object BeanLoader {

    private val context = AnnotationConfigApplicationContext()

    /**
     * Carrega um bean.
     */
    fun <T> getBean(targetClass: Class<T>): T {
        // Every call reuses one shared context, and refresh comes after register so the class gets
        // instantiated.
        context.register(targetClass)
        context.refresh()
        return context.getBean(targetClass)
    }

}
