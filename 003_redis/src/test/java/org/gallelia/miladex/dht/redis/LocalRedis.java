package org.gallelia.miladex.dht.redis;

import java.lang.ProcessBuilder.Redirect;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**
 * Test helper: the Redis on localhost:6379 that both programs use. It starts Debian's redis-server
 * there when none answers, and hands out a connection to an emptied Redis.
 */
public final class LocalRedis {
    private static Process s_server;

    private LocalRedis() {
    }

    public static synchronized Jedis flushed() throws Exception {
        if (!answers()) {
            s_server = new ProcessBuilder("redis-server", "--port", "6379", "--bind", "127.0.0.1",
                    "--save", "", "--appendonly", "no")
                    .redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(s_server::destroy));
            for (int i = 0; i < 200 && !answers(); i++) {
                Thread.sleep(50);
            }
        }
        Jedis jedis = new Jedis("localhost", 6379);
        jedis.flushAll();
        return jedis;
    }

    private static boolean answers() {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            return "PONG".equals(jedis.ping());
        } catch (JedisConnectionException ex) {
            return false;
        }
    }
}
