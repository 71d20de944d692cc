package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.exception.ParsingException;
import com.calvodex.apminsight.agent.service.JavaAgentService;
import com.calvodex.apminsight.agent.util.FileUtil;
import com.calvodex.org.json.simple.JSONValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps the payloads that could not be sent in files of the instance folder
 * (datacache/&lt;time&gt;_&lt;n&gt;.&lt;operation&gt;: the context name on the first line, the JSON
 * on the second). Run on the "data-cacher-dispatcher" thread once the collector answers again, it
 * sends them oldest first and deletes each one sent.
 */
public class DataCacher implements Runnable {
    private static final DataCacher INSTANCE = new DataCacher();
    private static final String CACHE_DIR = "datacache";

    // The instance folder can change after a connect; files written before stay where they are.
    private final Set<File> cacheDirs = ConcurrentHashMap.newKeySet();
    private final AtomicInteger fileCount = new AtomicInteger();
    private volatile boolean dispatchThreadRunning = false;

    public static DataCacher getInstance() {
        return INSTANCE;
    }

    public boolean isDispatchThreadRunning() {
        return dispatchThreadRunning;
    }

    /**
     * dataTime names the file, so files sort by the time of their data; null means now.
     */
    public void writeDatatoFile(ContextInfo contextInfo, String operation, Object data, Long dataTime) {
        File dir = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), CACHE_DIR);
        File file = new File(dir, (dataTime == null ? System.currentTimeMillis() : dataTime) + "_" + fileCount.incrementAndGet() + '.' + operation);
        // Written beside the folder and then moved in, so the sender never reads a part-written file.
        File temp = new File(dir.getParentFile(), file.getName() + ".tmp");
        try {
            dir.mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
                writer.write(contextInfo.getContextName());
                writer.write('\n');
                JSONValue.writeJSONString(data, writer);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            cacheDirs.add(dir);
            JavaAgent.getInstance().getAgentService().cachedDataExists = true;
            JavaAgent.logger.info("[DataCacher] '{}' data of context '{}' cached in {}", operation, contextInfo.getContextName(), file);
        } catch (Throwable th) {
            temp.delete();
            JavaAgent.logger.warn("[DataCacher] Unable to cache '{}' data of context '{}'. Exception: {}", operation, contextInfo.getContextName(), th.getMessage());
        }
    }

    /**
     * A file whose context is not registered and active yet stays. A send that fails stops the
     * pass, and the next successful reply starts another; a payload the collector refuses (response
     * code) is dropped, as it would not have been cached.
     */
    @Override
    public void run() {
        dispatchThreadRunning = true;
        JavaAgentService agentService = JavaAgent.getInstance().getAgentService();
        int sent = 0;
        try {
            cacheDirs.add(new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), CACHE_DIR));
            List<File> files = new ArrayList<File>();
            for (File dir : cacheDirs) {
                File[] listed = dir.listFiles();
                if (listed != null) {
                    files.addAll(Arrays.asList(listed));
                }
            }
            files.sort(null);
            int left = files.size();
            for (File file : files) {
                String content = FileUtil.getInstance().readCharacterFile(file);
                int newline = content.indexOf('\n');
                ContextInfo contextInfo = ContextInfoManager.getInstance().getContextInfoIfPresent(content.substring(0, newline));
                if (contextInfo == null || !contextInfo.isRegistered() || !contextInfo.isActive()) {
                    continue;
                }
                String operation = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                try {
                    agentService.sendCachedDataToServer(contextInfo, operation, content.substring(newline + 1));
                    sent++;
                } catch (ParsingException e) {
                    JavaAgent.logger.warn("[DataCacher] Cached file {} refused by the collector: {}", file, e.getMessage());
                }
                file.delete();
                left--;
            }
            agentService.cachedDataExists = left > 0;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[DataCacher] Sending cached data stopped. Exception: {}", th.getMessage());
        } finally {
            dispatchThreadRunning = false;
            JavaAgent.logger.info("[DataCacher] {} cached payload(s) sent.", sent);
        }
    }
}
