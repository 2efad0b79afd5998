package unnamed

// CollectorWrapper's other mode hands each value to ot.b with its flow.
interface ot {
    suspend fun b(flow: u70, value: ua)
}

interface u70

interface ua
