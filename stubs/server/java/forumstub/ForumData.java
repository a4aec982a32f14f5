package forumstub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in: the forum data behind forumstub.ForumServer, read from the class-path file
 * forumstub/forum.txt (its header describes the format).
 */
public class ForumData {
    public static class Area {
        public final String name;
        public final List<Board> boards = new ArrayList<>();

        Area(String name) {
            this.name = name;
        }
    }

    public static class Board {
        public final String id, name;
        public final List<Thread> threads = new ArrayList<>();

        Board(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public long views() {
            long sum = 0;
            for (Thread t : threads) sum += t.views;
            return sum;
        }
    }

    public static class Thread {
        public final Board board;
        public final String id, title, flags;
        public final int views;
        public final List<Post> posts = new ArrayList<>();

        Thread(Board board, String id, String title, int views, String flags) {
            this.board = board;
            this.id = id;
            this.title = title;
            this.views = views;
            this.flags = flags;
        }

        public boolean is(String flag) {
            return (" " + flags + " ").contains(" " + flag + " ");
        }

        public String author() {
            return posts.get(0).author;
        }

        public String lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    public static class Post {
        public final String author, time, content;

        Post(String author, String time, String content) {
            this.author = author;
            this.time = time;
            this.content = content;
        }
    }

    public static class User {
        public final String name, password, state;

        User(String name, String password, String state) {
            this.name = name;
            this.password = password;
            this.state = state;
        }
    }

    public int listSize = 20, threadSize = 20;
    /** The version file's fields; tests may raise versionCode to offer an update. */
    public int versionCode;
    public String versionFile, versionMessage;
    public final List<Area> areas = new ArrayList<>();
    public final Map<String, Board> boards = new LinkedHashMap<>();
    /** All threads in file order, keyed "board-id". */
    public final Map<String, Thread> threads = new LinkedHashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();

    public static ForumData load(String resource) throws IOException {
        ForumData data = new ForumData();
        InputStream in = ForumData.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IOException("no resource " + resource);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) data.add(line.split("\\s*\\|\\s*", -1));
            }
        }
        return data;
    }

    private void add(String[] f) {
        Area area = areas.isEmpty() ? null : areas.get(areas.size() - 1);
        switch (f[0]) {
            case "sizes":
                listSize = Integer.parseInt(f[1]);
                threadSize = Integer.parseInt(f[2]);
                break;
            case "version":
                versionCode = Integer.parseInt(f[1]);
                versionFile = f[2];
                versionMessage = f[3];
                break;
            case "area":
                areas.add(new Area(f[1]));
                break;
            case "board":
                Board board = new Board(f[1], f[2]);
                area.boards.add(board);
                boards.put(board.id, board);
                break;
            case "thread":
                Thread thread = new Thread(boards.get(f[1]), f[2], f[3], Integer.parseInt(f[4]), f[5]);
                thread.board.threads.add(thread);
                threads.put(f[1] + "-" + f[2], thread);
                break;
            case "post":
                Thread last = null;
                for (Thread t : threads.values()) last = t;
                last.posts.add(new Post(f[1], f[2], f[3]));
                break;
            case "user":
                users.put(f[1], new User(f[1], f[2], f[3]));
                break;
            default:
                throw new IllegalArgumentException("unknown record: " + f[0]);
        }
    }

    /** Threads carrying the flag, most viewed first. */
    public List<Thread> flagged(String flag) {
        List<Thread> list = new ArrayList<>();
        for (Thread t : threads.values()) if (t.is(flag)) list.add(t);
        list.sort((a, b) -> b.views - a.views);
        return list;
    }

    /** The board's threads, the one replied to last first. */
    public List<Thread> boardThreads(Board board) {
        List<Thread> list = new ArrayList<>(board.threads);
        list.sort((a, b) -> b.lastTime().compareTo(a.lastTime()));
        return list;
    }

    /** Boards with threads, the most viewed first, at most count. */
    public List<Board> hotBoards(int count) {
        List<Board> list = new ArrayList<>();
        for (Board b : boards.values()) if (!b.threads.isEmpty()) list.add(b);
        list.sort((a, b) -> Long.compare(b.views(), a.views()));
        return list.subList(0, Math.min(count, list.size()));
    }
}
