// The prelude, run before every script. It evaluates to a function that PlutoJS calls with the
// built-ins: it builds the JS half of the Java bridge and hands the built-ins to scripts.
(function (global) {
    var $java = global.$java;
    var slice = Array.prototype.slice;
    var PROMISE = 'org.lormerex.autojspro.v8.util.V8Promise';

    // A V8Promise returned by Java becomes a JS Promise.
    function toJs(value) {
        if (value != null && value.__javaClass === PROMISE) {
            return new Promise(function (resolve, reject) {
                value.onResolve(resolve);
                value.onReject(reject);
            });
        }
        return value;
    }

    function method(id) {
        var f = function () {
            return toJs($java.invoke(this, id, 0, slice.call(arguments)));
        };
        f.id = id;
        return f;
    }

    function addMembers(target, methods, fields, holder) {
        methods.forEach(function (m) {
            if (!target.hasOwnProperty(m.name)) target[m.name] = method(m.id);
        });
        fields.forEach(function (f) {
            Object.defineProperty(target, f.name, {
                configurable: true,
                get: function () { return toJs($java.field(holder || this, f.id)); }
            });
        });
    }

    // The JS view of a Java class: `new` runs a constructor, properties are its static members and
    // its nested classes. Unknown names give undefined.
    function javaClass(name) {
        var cls = $java.classes[name];
        if (cls) return cls;
        var d = $java.describe(name);
        if (d == null) return undefined;
        cls = function () {
            return javaClass('app.v8.javabridge.JavaBridge').createObjectInstance(name, slice.call(arguments));
        };
        addMembers(cls, d.staticMethods, d.staticFields, cls);
        d.declaredClasses.forEach(function (nested) {
            var simpleName = nested.substring(nested.lastIndexOf('$') + 1);
            if (!(simpleName in cls)) {
                Object.defineProperty(cls, simpleName, { get: function () { return javaClass(nested); } });
            }
        });
        var proto = { __javaClass: name };
        addMembers(proto, d.methods, d.fields);
        $java.prototypes[name] = proto;
        $java.classes[name] = cls;
        return cls;
    }

    // Called by Java for each Java object it hands to JS.
    $java.wrap = function (name) {
        javaClass(name);
        return Object.create($java.prototypes[name]);
    };

    var Java = global.Java = {
        type: javaClass,
        InvokeMode: { DIRECT: 0, MAIN_PROMISE: 1, MAIN_BLOCKING: 2, IO_PROMISE: 3, DEFAULT_PROMISE: 4 },
        // Calls a method in another InvokeMode: Java.invoke(target, 'name', mode, args...).
        invoke: function (target, name, mode) {
            return toJs($java.invoke(target, target[name].id, mode, slice.call(arguments, 3)));
        }
    };

    return function (builtIns) {
        global.version = function () { return builtIns.version(); };
        global.engineService = builtIns.engineService;
        global.scriptService = builtIns.scriptService;
        global.properties = builtIns.properties;
        global.androidContext = builtIns.androidContext;
        global.imgproc = builtIns.imgproc;
        global.ui = {
            // Opens the web screen; the promise resolves with the activity. Listeners: on(event, fn)
            // runs fn later, onSync(event, fn) runs it at once and its result answers the screen
            // (a true result for 'back_pressed' consumes Back). The script runs until 'destroy'.
            startWebActivity: function (options) {
                var listeners = {}, syncListeners = {}, open = true;
                function on(table) {
                    return function (event, fn) { (table[event] = table[event] || []).push(fn); return promise; };
                }
                function emit(event) {
                    var args = slice.call(arguments, 1), result;
                    (this.listeners[event] || []).forEach(function (fn) { result = fn.apply(null, args); });
                    // the screen emits each event to the sync listeners first, then to the others
                    if (event === 'destroy' && this.listeners === listeners) open = false;
                    return result;
                }
                (function hold() { if (open) setTimeout(hold, 50); })();
                var promise = toJs(builtIns.ui.startWebActivity({ listeners: listeners }, { listeners: syncListeners }, emit, options));
                promise.on = on(listeners);
                promise.onSync = on(syncListeners);
                return promise;
            }
        };
        var Receiver = javaClass('talbeza.cn.MbnrndiReceiver');
        global.broadcasts = {
            // fn(context, intent) runs on this script's thread for each broadcast to MbnrndiReceiver
            // whose extra "id" is the returned id, until unregister or the end of the script.
            register: function (fn) {
                var id = Receiver.register(fn);
                var Disposable = javaClass('rx.disposable.RunnableDisposable');
                javaClass('org.lormerex.autojspro.v8.PlutoJS').current.get().getDisposables()
                    .add(new Disposable(function () { Receiver.unregister(id); }));
                return id;
            },
            unregister: function (id) { Receiver.unregister(id); }
        };
    };
})(this);
