// Stand-in for Minecraft 1.20's TextFieldWidget (class_342): focus by click, typing, Backspace, a maximum length, a
// placeholder and a change listener.
package net.minecraft;

import java.util.function.Consumer;

public class class_342 extends class_339 {
    private final class_327 renderer;
    private String text = "";
    private int maxLength = 32;
    private class_2561 placeholder;
    private Consumer<String> changedListener;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.renderer = renderer;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String value) {
        setText(value.length() > maxLength ? value.substring(0, maxLength) : value);
    }

    private void setText(String value) {
        text = value;
        if (changedListener != null) {
            changedListener.accept(value);
        }
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    public void method_1863(Consumer<String> listener) {
        this.changedListener = listener;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Needs only focus, where Minecraft also needs the field visible and editable; text is
        // always added at the end, as there is no cursor.
        if (!method_25370() || chr < ' ' || chr == 127) {
            return false;
        }
        if (text.length() < maxLength) {
            setText(text + chr);
        }
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370()) {
            return false;
        }
        if (keyCode == 259) {
            if (!text.isEmpty()) {
                setText(text.substring(0, text.length() - 1));
            }
            return true;
        }
        return keyCode != 256;
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(method_46426() - 1, method_46427() - 1, method_46426() + field_22758 + 1, method_46427() + field_22759 + 1,
                method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        context.method_25294(method_46426(), method_46427(), method_46426() + field_22758, method_46427() + field_22759, 0xFF000000);
        int textY = method_46427() + (field_22759 - 8) / 2;
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_25303(renderer, placeholder.getString(), method_46426() + 4, textY, 0xFF707070);
        } else {
            String shown = text + (method_25370() && System.currentTimeMillis() / 300 % 2 == 0 ? "_" : "");
            // Shows the tail that fits at a fixed width per character; Minecraft scrolls to keep
            // its cursor in view.
            int fits = Math.max(0, (field_22758 - 8) / class_327.CHAR_WIDTH);
            context.method_25303(renderer, shown.length() > fits ? shown.substring(shown.length() - fits) : shown,
                    method_46426() + 4, textY, 0xFFE0E0E0);
        }
    }

    @Override
    protected void method_47399(class_6382 builder) {
        method_37021(builder);
    }
}
