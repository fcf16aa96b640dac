package com.ixlalor.base

import java.util.concurrent.atomic.AtomicInteger

/**
 * Key of a typed property of a [PropertySource].
 * @param TValue Type of property value.
 */
class PropertyKey<TValue> {

    // Companion object.
    companion object {
        /**
         * Flag to indicate that property is read-only; it can only be set by its owner through setReadOnly().
         */
        const val FLAG_READONLY = 0x1
        /**
         * Flag to indicate that property value cannot be null.
         */
        const val FLAG_NOT_NULL = 0x2

        // Next ID of key.
        private val nextId = AtomicInteger(1)

        /**
         * Create property key with value type resolved from type argument.
         * @param name Property name.
         * @param ownerType Type of owner.
         * @param defaultValue Default value.
         * @param flags Flags, [FLAG_READONLY] and [FLAG_NOT_NULL] by default.
         */
        inline fun <reified TValue> create(name: String, ownerType: Class<*>, defaultValue: TValue, flags: Int = FLAG_READONLY or FLAG_NOT_NULL): PropertyKey<TValue> =
                PropertyKey(name, TValue::class.java, ownerType, flags, defaultValue)

        /**
         * Create property key for a value of generic type (for example a list), with value type resolved from type argument.
         * @param name Property name.
         * @param ownerType Type of owner.
         * @param defaultValue Default value.
         * @param flags Flags, [FLAG_READONLY] and [FLAG_NOT_NULL] by default.
         */
        inline fun <reified TValue> createAdvanced(name: String, ownerType: Class<*>, defaultValue: TValue, flags: Int = FLAG_READONLY or FLAG_NOT_NULL): PropertyKey<TValue> =
                PropertyKey(name, TValue::class.java, ownerType, flags, defaultValue)
    }


    /**
     * Default value.
     */
    val defaultValue: TValue
    /**
     * Flags, combination of FLAG_XXX.
     */
    val flags: Int
    /**
     * Unique ID of key.
     */
    val id: Int = nextId.getAndIncrement()
    /**
     * Property name.
     */
    val name: String
    /**
     * Type of owner.
     */
    val ownerType: Class<*>
    /**
     * Type of value.
     */
    val valueType: Class<TValue>


    /**
     * Initialize new read-only and non-null [PropertyKey] instance.
     * @param name Property name.
     * @param valueType Type of value.
     * @param ownerType Type of owner.
     * @param defaultValue Default value.
     */
    constructor(name: String, valueType: Class<TValue>, ownerType: Class<*>, defaultValue: TValue) : this(name, valueType, ownerType, FLAG_READONLY or FLAG_NOT_NULL, defaultValue)

    /**
     * Initialize new [PropertyKey] instance.
     * @param name Property name.
     * @param valueType Type of value.
     * @param ownerType Type of owner.
     * @param flags Flags, combination of FLAG_XXX.
     * @param defaultValue Default value.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(name: String, valueType: Class<TValue>, ownerType: Class<*>, flags: Int, defaultValue: TValue?) {
        this.name = name
        this.valueType = valueType
        this.ownerType = ownerType
        this.flags = flags
        // The cast is unchecked, so a null default is stored as given whatever the flags say, as
        // Component.PROP_OWNER does.
        this.defaultValue = defaultValue as TValue
    }


    /**
     * Check whether property is read-only or not.
     */
    val isReadOnly: Boolean
        get() = (this.flags and FLAG_READONLY) != 0


    /**
     * Check whether property value can be null or not.
     */
    val isNullable: Boolean
        get() = (this.flags and FLAG_NOT_NULL) == 0


    /**
     * Check whether given value can be a value of this property or not.
     * @param value Value to check.
     * @return True if value is acceptable.
     */
    fun isValueAcceptable(value: Any?): Boolean {
        // Null is accepted only when FLAG_NOT_NULL is clear.
        if (value == null)
            return this.isNullable
        val type = this.valueType
        if (type.isInstance(value))
            return true
        // create<Int>() resolves valueType to the primitive int class, and no boxed value is an
        // instance of a primitive class. So isInstance() fails for every such value.
        if (!type.isPrimitive)
            return false
        // boxed value of primitive type
        return when (type) {
            java.lang.Boolean.TYPE -> value is Boolean
            java.lang.Integer.TYPE -> value is Int
            java.lang.Long.TYPE -> value is Long
            java.lang.Float.TYPE -> value is Float
            java.lang.Double.TYPE -> value is Double
            java.lang.Short.TYPE -> value is Short
            java.lang.Byte.TYPE -> value is Byte
            java.lang.Character.TYPE -> value is Char
            else -> false
        }
    }


    // Get string representation.
    override fun toString(): String = "${this.ownerType.simpleName}.${this.name}"
}
