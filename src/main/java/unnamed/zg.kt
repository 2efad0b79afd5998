package unnamed

// A tap: sees each value before it goes downstream (CollectorWrapper mode 0).
interface zg {
    suspend fun g(value: Any?)
}
