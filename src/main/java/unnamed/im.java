package unnamed;

public interface im {}
