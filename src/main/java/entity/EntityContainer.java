/*
 * Holds the EntityRAM objects gathered for one session id and timestamp, both fixed at
 * construction. addEntity appends to an internal linked list, and getEntities returns that same
 * list, so callers see later additions and can change it.
 */
package entity;

import entity.ram.EntityRAM;

import java.util.LinkedList;
import java.util.List;

public class EntityContainer{
	
	private final List<EntityRAM> entities;
	private final long timestamp;
	private final String sessionId;
	
	public EntityContainer(String sessionId, long timestamp){
		this.sessionId = sessionId;
		this.entities = new LinkedList<EntityRAM>();
		this.timestamp = timestamp;
	}
	
	public void addEntity(EntityRAM entity){
		this.entities.add(entity);
	}
	
	public List<EntityRAM> getEntities(){
		return entities;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public String getSessionId(){
		return sessionId;
	}
}
