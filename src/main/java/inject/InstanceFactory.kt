/*
 * Interface for an object that hands out an instance through get.
 */
package inject

interface InstanceFactory {
    fun get(): Any
}
