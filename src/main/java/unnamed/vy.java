package unnamed;

public interface vy {}
