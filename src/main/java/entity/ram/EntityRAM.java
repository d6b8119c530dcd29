package entity.ram;

/**
 * Base entity (in-memory) for model entities
 *
 */
public abstract class EntityRAM {

}
