/*
 * Exposes one value as a plain Java field.
 */
package app.lantato

class ObjectHolder<T>(@JvmField val value: T)
