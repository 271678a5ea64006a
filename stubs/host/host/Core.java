package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's native core (the "health" library, not in this repo) under Robolectric.
 * Robolectric gives every native method of the instrumented packages a body that returns 0/false/null;
 * the shadows in this folder give a body only to the natives whose value the Java side needs, or whose
 * call a run must show. They report here: each call is printed ("core <- name(args)") and kept in
 * {@link #calls}; a value the core would answer comes from {@link #answers}, else the given default.
 */
public final class Core
{
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static final Map<String, Object> answers = new ConcurrentHashMap<>();

    private Core()
    {
    }

    @SuppressWarnings("unchecked")
    public static <T> T call(String name, T answer, Object... args)
    {
        List<String> parts = new ArrayList<>();
        for (Object arg : args)
        {
            parts.add(arg instanceof byte[] ? hex((byte[]) arg) : String.valueOf(arg));
        }
        String line = name + "(" + String.join(", ", parts) + ")";
        calls.add(line);
        System.out.println("core <- " + line);
        return answers.containsKey(name) ? (T) answers.get(name) : answer;
    }

    /** The calls made to one native, newest last. */
    public static List<String> calls(String name)
    {
        List<String> found = new ArrayList<>();
        for (String line : calls)
        {
            if (line.startsWith(name + "("))
            {
                found.add(line);
            }
        }
        return found;
    }

    public static String last(String name)
    {
        List<String> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The calls made to one native once there are count of them; fails after 10 s. */
    public static List<String> await(String name, int count)
    {
        await(() -> calls(name).size() >= count);
        return calls(name);
    }

    /**
     * Waits for a value other than null or false from the app's background threads, running the main looper
     * meanwhile (where they report), and gives it; fails after 10 s.
     */
    public static <T> T await(Callable<T> value)
    {
        try
        {
            for (int i = 0; i < 1000; i++)
            {
                T result = value.call();
                if (result != null && !Boolean.FALSE.equals(result))
                {
                    return result;
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("timed out");
    }

    public static void reset()
    {
        calls.clear();
        answers.clear();
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
        {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
