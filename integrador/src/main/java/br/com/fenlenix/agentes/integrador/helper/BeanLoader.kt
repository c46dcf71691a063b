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
        // Every call reuses one shared context. It refreshes only once; a class registered later
        // is instantiated by getBean.
        context.register(targetClass)
        if (!context.isActive) context.refresh()
        return context.getBean(targetClass)
    }

}
