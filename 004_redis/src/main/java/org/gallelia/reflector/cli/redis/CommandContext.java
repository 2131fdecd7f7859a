/*
 * Mutable session state shared by every command in the shell. The device ID is fixed at
 * construction. The volume ID, mounted volume, working directory, volume bootstrap and Redis
 * connection are set later, by startup and by commands.
 */
package org.gallelia.reflector.cli.redis;

import com.google.common.base.Objects;

import java.util.UUID;

import org.gallelia.miladex.bootstrap.VolumeBootstrap;
import org.gallelia.miladex.filesystem.Volume;

import redis.clients.jedis.Jedis;

public class CommandContext {
	private UUID volumeId;
	private final UUID deviceId;
	private Volume volume;
	/**
	 * Starts at the root, so ls with no argument lists '/' until something changes this.
	 */
	private String workingDirectory = "/";
	private VolumeBootstrap vb;
	private Jedis jedis;
	
	public CommandContext(UUID deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setVolumeId(UUID volumeId) {
		this.volumeId = volumeId;
	}
	
	public UUID getVolumeId() {
		return volumeId;
	}
	
	public UUID getDeviceId() {
		return deviceId;
	}
	
	public void setVolume(Volume volume) {
		this.volume = volume;
	}
	
	public Volume getVolume() {
		return volume;
	}
	
	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}
	
	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setVolumeBootstrap(VolumeBootstrap volBootstrap) {
		this.vb = volBootstrap;
	}
	
	public VolumeBootstrap getVolumeBootstrap() {
		return vb;
	}

	public Jedis getJedis() {
		return jedis;
	}
	
	public void setJedis(Jedis jedis) {
		this.jedis = jedis;
	}

	@Override
	public String toString() {
		// The bootstrap and Redis connection are left out of the printed form.
		return Objects.toStringHelper(this)
				.add("volumeId", volumeId)
				.add("deviceId", deviceId)
				.add("volume", volume)
				.add("workingDirectory", workingDirectory)
				.toString();
	}
}
