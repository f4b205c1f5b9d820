/*
 * Stand-in for the server's WebSocket endpoint, ws://HOST/SHERP_SQCLOUDWEB/websocket/{id}/{password},
 * on Java-WebSocket's server behind StubServer's front port. Requests are JSON with type and
 * dealkind; each reply is {type, dealkind, retcode, retmsg, data} with data itself a JSON string.
 * Id "appclient" is the app's file channel over the files in StubServer's data folder:
 * {fileno}/{name}.{suffix} for notices and repair reports, lxhk/{filename} for the camera boxes'
 * recordings. Any other id is a live-camera request ("dest@box@ip@sn@random"): the real server
 * would command that camera box to stream; the boxes are machines it commands, so this plain
 * stand-in records the request and answers once.
 */
package sherp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

class FileChannel extends WebSocketServer {
    private static final String PREFIX = "/SHERP_SQCLOUDWEB/websocket/";
    private final StubServer server;
    private final CountDownLatch started = new CountDownLatch(1);
    /** The ids of the live-camera requests that reached the server. */
    final List<String> cameraRequests = new CopyOnWriteArrayList<>();
    /** How many recording fragments were asked for. */
    final AtomicInteger fragmentRequests = new AtomicInteger();

    FileChannel(StubServer server) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.server = server;
        setReuseAddr(true);
        start();
        started.await();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private static String id(WebSocket conn) {
        String path = conn.getResourceDescriptor();
        String rest = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "";
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = id(conn);
        if (id.isEmpty()) {
            conn.close(1008, "unknown endpoint");
        } else if (!"appclient".equals(id)) {
            cameraRequests.add(id);
            JsonObject data = new JsonObject();
            data.addProperty("camera", id);
            JsonObject reply = reply("ss_video", 0, "已通知摄像头推流", data.toString());
            reply.addProperty("type", "ss_video");
            conn.send(reply.toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject request;
        try {
            request = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException e) {
            conn.send(reply("", -1, "请求格式错误", "").toString());
            return;
        }
        String type = get(request, "type");
        String dealkind = get(request, "dealkind");
        JsonObject reply;
        try {
            reply = handle(request, dealkind);
        } catch (IOException | RuntimeException e) {
            reply = reply(dealkind, -1, "文件处理失败：" + e.getMessage(), "");
        }
        reply.addProperty("type", type);
        conn.send(reply.toString());
    }

    private JsonObject handle(JsonObject request, String dealkind) throws IOException {
        switch (dealkind) {
            case "wywx_getfile":
            case "tzgg_getfile": {
                String fileno = get(request, "fileno");
                File[] found = fileno.matches("\\d+") ? new File(server.files, fileno).listFiles() : null;
                if (found == null || found.length != 1) {
                    return reply(dealkind, -1, "文件不存在：" + fileno, "");
                }
                String name = found[0].getName();
                int dot = name.lastIndexOf('.');
                byte[] bytes = Files.readAllBytes(found[0].toPath());
                JsonObject data = new JsonObject();
                data.addProperty("fileno", fileno);
                data.addProperty("filename", dot < 0 ? name : name.substring(0, dot));
                data.addProperty("filesuffix", dot < 0 ? "" : name.substring(dot + 1));
                data.addProperty("filesize", bytes.length);
                data.addProperty("filedetail", Base64.getEncoder().encodeToString(bytes));
                return reply(dealkind, 0, "成功", data.toString());
            }
            case "wywx_savefile": {
                if (server.livePhone(get(request, "token")) == null) {
                    return reply(dealkind, -1, "登录已失效，请重新登录！", "");
                }
                byte[] bytes = Base64.getDecoder().decode(get(request, "filedetail"));
                String name = new File(get(request, "filename")).getName();
                if (name.isEmpty() || bytes.length == 0) {
                    return reply(dealkind, -1, "文件为空", "");
                }
                int fileno = 0;
                synchronized (this) {
                    String[] used = server.files.list();
                    for (String no : used == null ? new String[0] : used) {
                        if (no.matches("\\d+")) {
                            fileno = Math.max(fileno, Integer.parseInt(no));
                        }
                    }
                    fileno++;
                    File dir = new File(server.files, String.valueOf(fileno));
                    dir.mkdirs();
                    Files.write(new File(dir, name).toPath(), bytes);
                }
                return reply(dealkind, fileno, "上传成功", "");
            }
            case "lxhk_getfile": {
                File recording = recording(request);
                if (!recording.isFile()) {
                    return reply(dealkind, -1, "录像文件不存在：" + recording.getName(), "");
                }
                String name = recording.getName();
                JsonObject data = new JsonObject();
                data.addProperty("filename", name);
                data.addProperty("filesuffix", name.substring(name.lastIndexOf('.') + 1));
                data.addProperty("filesize", recording.length());
                return reply(dealkind, 0, "成功", data.toString());
            }
            case "lxhk_getfilefragment": {
                fragmentRequests.incrementAndGet();
                File recording = recording(request);
                long start = Long.parseLong(get(request, "filestart"));
                int size = Integer.parseInt(get(request, "filesize"));
                if (!recording.isFile() || start < 0 || start >= recording.length() || size <= 0) {
                    return reply(dealkind, -1, "录像分片不存在：" + recording.getName() + "@" + start, "");
                }
                byte[] bytes = new byte[(int) Math.min(size, recording.length() - start)];
                try (RandomAccessFile in = new RandomAccessFile(recording, "r")) {
                    in.seek(start);
                    in.readFully(bytes);
                }
                JsonObject data = new JsonObject();
                data.addProperty("filename", recording.getName());
                data.addProperty("filestart", start);
                data.addProperty("filedetail", Base64.getEncoder().encodeToString(bytes));
                return reply(dealkind, 0, "成功", data.toString());
            }
            case "lxhk_delfile": {
                File recording = recording(request);
                return recording.isFile() && recording.delete()
                        ? reply(dealkind, 0, "已删除", "")
                        : reply(dealkind, -1, "录像文件不存在：" + recording.getName(), "");
            }
            default:
                return reply(dealkind, -1, "未知的操作：" + dealkind, "");
        }
    }

    /** A recording of the camera boxes, by the request's file name (no folders). */
    private File recording(JsonObject request) {
        return new File(new File(server.files, "lxhk"), new File(get(request, "filename")).getName());
    }

    private static String get(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : "";
    }

    private static JsonObject reply(String dealkind, int retcode, String retmsg, String data) {
        JsonObject reply = StubServer.result(retcode, retmsg, new JsonPrimitive(data));
        reply.addProperty("dealkind", dealkind);
        return reply;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[websocket] " + ex);
    }
}
