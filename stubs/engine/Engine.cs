/*
 * Stand-in for the .NET engine (scc.melritia.<framework>) that the jar carries on Windows. The JNI
 * connector stand-in (stubs/native) loads it into Mono and hands it the bytes that
 * BinaryStreamProtocol writes; it does the work with .NET reflection and answers in the layout
 * that parseByteStreamToResultMessage reads. It keeps the loaded assemblies and types by integer
 * id and the live objects by string oid.
 */
using System;
using System.Collections.Generic;
using System.Diagnostics;
using System.Globalization;
using System.IO;
using System.Linq;
using System.Linq.Expressions;
using System.Reflection;
using System.Runtime.CompilerServices;
using System.Text;
using SicsClrController.SupportingLibs;

namespace Melritia
{
    static class Engine
    {
        [MethodImpl(MethodImplOptions.InternalCall)]
        static extern void CallBack(byte[] data);

        [MethodImpl(MethodImplOptions.InternalCall)]
        static extern byte[] CallBackWithResult(byte[] data);

        // com.melritia.internal.Commands
        const byte LoadLibrary = 1, Activate = 2, LoadClass = 3, CreateInstance = 4, InvokeMethod = 5,
            GetFieldValue = 6, GetValueByIndex = 7, GetStaticFieldValue = 8, SetFieldValue = 9,
            InvokeStaticMethod = 10, SetStaticFieldValue = 11, DisposeObject = 12, SubscribeEvent = 13,
            SetValueByIndex = 14, SubscribeEventWithResult = 15, LibraryReference = 17, ClassReference = 18,
            InstanceReference = 19, InstanceReferenceArray = 20, ExceptionText = 21, Value = 22, ArrayValue = 23,
            MixedArray = 24, ObjectDisposed = 27, EventSubscribed = 28, ActivationResult = 29, CallBackEvent = 30,
            CallBackEventWithResult = 31, CachedInvokeMethod = 32, ExceptionReference = 37,
            InvokeExplicitInterfaceMethod = 40;

        static readonly object sync = new object();
        static readonly List<Assembly> assemblies = new List<Assembly>();
        static readonly List<Type> types = new List<Type>();
        static readonly Dictionary<string, object> objects = new Dictionary<string, object>();
        static readonly List<string> cachedMethods = new List<string>();
        static readonly HashSet<string> subscriptions = new HashSet<string>();
        static readonly Dictionary<string, Type> typeNames = new Dictionary<string, Type>();

        static byte[] Process(byte[] request)
        {
            var reader = new Reader(request);
            byte command = reader.Byte();
            try
            {
                var args = reader.Entries(reader.Int());
                var generics = new List<Type>();
                while (reader.More)
                    generics.Add((Type) reader.Entry());
                return Dispatch(command, args, generics.ToArray());
            }
            catch (Exception e)
            {
                e = Unwrap(e);
                Logger.Log(e.ToString());
                return Reply(ExceptionReference, e.ToString(), Register(e), e.HelpLink, e.Message, e.Source,
                    Frames(e), e.HResult, TypeName(e.GetType()));
            }
        }

        static byte[] Dispatch(byte command, object[] args, Type[] generics)
        {
            List<object> byRefs;
            switch (command)
            {
                case LoadLibrary:
                    var assembly = args.Length > 1 ? Assembly.Load((byte[]) args[1]) : LoadAssembly((string) args[0]);
                    return Reply(LibraryReference, Add(assemblies, assembly));
                case Activate:
                    return Reply(ActivationResult, false, CheckLicence());
                case LoadClass:
                    return Reply(ClassReference, Add(types, FindType(args[0], (string) args[1], generics)));
                case CreateInstance:
                    var created = Construct(TypeAt(args[0]), args.Skip(1).ToArray());
                    return Reply(InstanceReference, Register(created), TypeName(created.GetType()));
                case InvokeMethod:
                case CachedInvokeMethod:
                {
                    // invokeMethod is [oid, method name, args...], cachedInvokeMethod [cache id, oid, args...]
                    var target = Lookup((string) args[command == InvokeMethod ? 0 : 1]);
                    string name = command == InvokeMethod ? (string) args[1] : Cached((int) args[0]);
                    var result = Call(target.GetType(), target, name, args.Skip(2).ToArray(), generics, out byRefs);
                    bool cacheable = command == InvokeMethod && generics.Length == 0 && byRefs.Count == 0;
                    return Result(result, byRefs, cacheable ? name : null);
                }
                case InvokeStaticMethod:
                    return Result(Call(TypeAt(args[0]), null, (string) args[1], args.Skip(2).ToArray(), generics,
                        out byRefs), byRefs);
                case InvokeExplicitInterfaceMethod:
                {
                    var target = Lookup((string) args[0]);
                    var contract = target.GetType().GetInterfaces().FirstOrDefault(i =>
                        i.FullName == (string) args[2] || i.Name == (string) args[2]);
                    if (contract == null)
                        throw new InvalidCastException(TypeName(target.GetType()) + " does not implement " + args[2]);
                    return Result(Call(contract, target, (string) args[1], args.Skip(3).ToArray(), generics,
                        out byRefs), byRefs);
                }
                case GetFieldValue:
                {
                    var target = Lookup((string) args[0]);
                    return Result(GetMember(target.GetType(), target, (string) args[1]));
                }
                case GetStaticFieldValue:
                    return Result(GetMember(TypeAt(args[0]), null, (string) args[1]));
                case SetFieldValue:
                {
                    var target = Lookup((string) args[0]);
                    SetMember(target.GetType(), target, (string) args[1], args[2]);
                    return Reply(Value, true);
                }
                case SetStaticFieldValue:
                    SetMember(TypeAt(args[0]), null, (string) args[1], args[2]);
                    return Reply(Value, true);
                case GetValueByIndex:
                    return Result(Index(Lookup((string) args[0]), args[1]));
                case SetValueByIndex:
                    Index(Lookup((string) args[0]), args[1], args[2]);
                    return Reply(Value, true);
                case SubscribeEvent:
                case SubscribeEventWithResult:
                    Subscribe((string) args[0], (string) args[1], command == SubscribeEventWithResult);
                    return Reply(EventSubscribed, true);
                case DisposeObject:
                    lock (sync)
                        foreach (var oid in args)
                            objects.Remove((string) oid);
                    return Reply(ObjectDisposed);
            }
            throw new NotSupportedException("Command not supported: " + command);
        }

        // The licence check: it has no licence server and refuses every key.
        static string CheckLicence()
        {
            const string refusal = "The licence was refused: this engine has no licence server and accepts no key.";
            ActivationStateNotifier.Instance.Update(ActivationState.Started, "Activation started.");
            ActivationStateNotifier.Instance.Update(ActivationState.LicenseInvalid, refusal);
            return refusal;
        }

        // The wired getters answer a failure as a plain exception text, the only one they turn into a throw.
        static byte[] FieldWired(byte[] fieldName, byte[] oid)
        {
            try
            {
                var target = Lookup(Encoding.UTF8.GetString(oid));
                return Result(GetMember(target.GetType(), target, Encoding.UTF8.GetString(fieldName)));
            }
            catch (Exception e)
            {
                return Failure(e);
            }
        }

        static byte[] IndexWired(byte[] oid, byte[] index)
        {
            try
            {
                return Result(Index(Lookup(Encoding.UTF8.GetString(oid)), new Reader(index).Entry()));
            }
            catch (Exception e)
            {
                return Failure(e);
            }
        }

        // A call cached by an earlier invokeMethod whose result was a double array.
        static double[] DoubleArray(int cacheId, string oid, byte[] payload)
        {
            try
            {
                var target = Lookup(oid);
                var reader = new Reader(payload ?? new byte[4]);
                var args = reader.Entries(reader.Int());
                List<object> byRefs;
                return Call(target.GetType(), target, Cached(cacheId), args, new Type[0], out byRefs) as double[];
            }
            catch (Exception e)
            {
                Logger.Log(Unwrap(e).ToString());
                return null;
            }
        }

        static byte[] Failure(Exception e)
        {
            e = Unwrap(e);
            return Reply(ExceptionText, TypeName(e.GetType()) + ": " + e.Message);
        }

        static Exception Unwrap(Exception e)
        {
            return e is TargetInvocationException && e.InnerException != null ? e.InnerException : e;
        }

        // Frames as "   at Namespace.Type.Method(ParameterType name)", one a line.
        static string Frames(Exception e)
        {
            var text = new StringBuilder();
            foreach (var frame in new StackTrace(e, false).GetFrames() ?? new StackFrame[0])
            {
                var method = frame.GetMethod();
                if (method == null)
                    continue;
                var parameters = method.GetParameters().Select(p => p.ParameterType.Name + " " + p.Name);
                text.Append(text.Length > 0 ? "\r\n" : "").Append("   at ")
                    .Append(method.DeclaringType == null ? "" : TypeName(method.DeclaringType) + ".")
                    .Append(method.Name).Append("(").Append(string.Join(", ", parameters)).Append(")");
            }
            return text.ToString();
        }

        static int Add<T>(List<T> list, T item)
        {
            lock (sync)
            {
                list.Add(item);
                return list.Count - 1;
            }
        }

        internal static string Register(object value)
        {
            string oid = Guid.NewGuid().ToString();
            lock (sync)
                objects[oid] = value;
            return oid;
        }

        static object Lookup(string oid)
        {
            lock (sync)
            {
                object value;
                if (objects.TryGetValue(oid, out value))
                    return value;
            }
            throw new ObjectDisposedException(oid, "No live object has this id.");
        }

        static Type TypeAt(object id)
        {
            lock (sync)
                return types[(int) id];
        }

        static string Cached(int cacheId)
        {
            lock (sync)
                return cachedMethods[cacheId];
        }

        static string TypeName(Type type)
        {
            return type.FullName ?? type.Name;
        }

        static Assembly LoadAssembly(string name)
        {
            if (File.Exists(name))
                return Assembly.LoadFrom(Path.GetFullPath(name));
            if (name == "mscorlib")
                return typeof(object).Assembly;
            try
            {
                return Assembly.Load(name);
            }
            catch (IOException)
            {
            }
#pragma warning disable 618
            var assembly = Assembly.LoadWithPartialName(name.EndsWith(".dll") ? name.Substring(0, name.Length - 4) : name);
#pragma warning restore 618
            if (assembly == null)
                throw new FileNotFoundException("Could not load assembly '" + name + "'.", name);
            return assembly;
        }

        static Type FindType(object assemblyId, string name, Type[] generics)
        {
            if (generics.Length > 0 && !name.Contains("`"))
                name += "`" + generics.Length;
            Type type;
            if (assemblyId is int)
            {
                var assembly = assemblies[(int) assemblyId];
                type = assembly.GetType(name) ?? Exported(assembly).FirstOrDefault(t => t.Name == name);
            }
            else
                type = ResolveType(name);
            if (type == null)
                throw new TypeLoadException("Type '" + name + "' was not found in the loaded assemblies.");
            return generics.Length > 0 ? type.MakeGenericType(generics) : type;
        }

        // Full names first, then the short name (Form, IntPtr, Action`1) across the loaded assemblies.
        internal static Type ResolveType(string name)
        {
            lock (sync)
            {
                Type known;
                if (typeNames.TryGetValue(name, out known))
                    return known;
            }
            var loaded = AppDomain.CurrentDomain.GetAssemblies();
            var type = Type.GetType(name) ?? loaded.Select(a => a.GetType(name)).FirstOrDefault(t => t != null);
            if (type == null && !name.Contains("."))
                type = loaded.SelectMany(Exported).FirstOrDefault(t => t.Name == name);
            if (type != null)
                lock (sync)
                    typeNames[name] = type;
            return type;
        }

        static Type[] Exported(Assembly assembly)
        {
            try
            {
                return assembly.GetExportedTypes();
            }
            catch (Exception)
            {
                return new Type[0];
            }
        }

        static object Construct(Type type, object[] args)
        {
            if (args.Length == 0 && type.IsValueType)
                return Activator.CreateInstance(type);
            var constructor = (ConstructorInfo) Bind(type.GetConstructors(), args);
            if (constructor == null)
                throw new MissingMethodException("No constructor of " + TypeName(type) + " takes these " + args.Length + " arguments.");
            return constructor.Invoke(Convert(args, constructor.GetParameters()));
        }

        static object Call(Type type, object target, string name, object[] args, Type[] generics, out List<object> byRefs)
        {
            var flags = BindingFlags.Public | BindingFlags.FlattenHierarchy |
                        (target == null ? BindingFlags.Static : BindingFlags.Instance);
            var methods = type.GetMethods(flags).Concat(type.IsInterface
                ? type.GetInterfaces().SelectMany(i => i.GetMethods()) : new MethodInfo[0]).Where(m => m.Name == name);
            methods = generics.Length == 0
                ? methods.Where(m => !m.IsGenericMethodDefinition)
                : methods.Where(m => m.IsGenericMethodDefinition && m.GetGenericArguments().Length == generics.Length)
                    .Select(m => m.MakeGenericMethod(generics));
            var method = (MethodInfo) Bind(methods.ToArray(), args);
            if (method == null)
                throw new MissingMethodException(TypeName(type), name);
            var parameters = method.GetParameters();
            var values = Convert(args, parameters);
            var result = method.Invoke(target, values);
            byRefs = Enumerable.Range(0, args.Length).Where(i => args[i] is ByRefArg).Select(i => values[i]).ToList();
            return result;
        }

        static object GetMember(Type type, object target, string name)
        {
            // as .NET Framework writes it, one "at Type.Method(...)" frame a line
            if (target is Exception && name == "StackTrace")
                return Frames((Exception) target);
            var field = Field(type, target, name);
            if (field != null)
                return field.GetValue(target);
            return Property(type, target, name).GetValue(target, null);
        }

        static void SetMember(Type type, object target, string name, object value)
        {
            var field = Field(type, target, name);
            if (field != null)
                field.SetValue(target, Convert(value, field.FieldType));
            else
            {
                var property = Property(type, target, name);
                property.SetValue(target, Convert(value, property.PropertyType), null);
            }
        }

        static FieldInfo Field(Type type, object target, string name)
        {
            return type.GetField(name, BindingFlags.Public | BindingFlags.FlattenHierarchy |
                                       (target == null ? BindingFlags.Static : BindingFlags.Instance));
        }

        // The most derived property of that name, so a redeclared one does not make it ambiguous.
        static PropertyInfo Property(Type type, object target, string name)
        {
            var flags = BindingFlags.Public | BindingFlags.DeclaredOnly |
                        (target == null ? BindingFlags.Static : BindingFlags.Instance);
            for (var current = type; current != null; current = current.BaseType)
            {
                var property = current.GetProperties(flags)
                    .FirstOrDefault(p => p.Name == name && p.GetIndexParameters().Length == 0);
                if (property != null)
                    return property;
            }
            throw new MissingMemberException(TypeName(type), name);
        }

        // Reads target[index], or writes it when a value is given.
        static object Index(object target, object index, params object[] value)
        {
            var args = new[] {index}.Concat(value).ToArray();
            var array = target as Array;
            if (array != null)
            {
                int position = (int) Convert(index, typeof(int));
                if (value.Length == 0)
                    return array.GetValue(position);
                array.SetValue(Convert(value[0], array.GetType().GetElementType()), position);
                return null;
            }
            var accessors = target.GetType().GetProperties().Where(p => p.GetIndexParameters().Length == 1)
                .Select(p => value.Length == 0 ? p.GetGetMethod() : p.GetSetMethod()).Where(m => m != null);
            var accessor = (MethodInfo) Bind(accessors.ToArray(), args);
            if (accessor == null)
                throw new MissingMemberException(TypeName(target.GetType()), "Item");
            return accessor.Invoke(target, Convert(args, accessor.GetParameters()));
        }

        static void Subscribe(string oid, string name, bool withResult)
        {
            var target = Lookup(oid);
            var info = target.GetType().GetEvent(name);
            if (info == null)
                throw new MissingMemberException(TypeName(target.GetType()), name);
            lock (sync)
                if (!subscriptions.Add(oid + "/" + name + "/" + withResult))
                    return;
            info.AddEventHandler(target, Handler(info.EventHandlerType, oid, name, withResult));
        }

        // A delegate of the given type whose calls go to Java as [target oid, event name, args...].
        static Delegate Handler(Type delegateType, string target, string name, bool withResult)
        {
            var invoke = delegateType.GetMethod("Invoke");
            var parameters = invoke.GetParameters().Select(p => Expression.Parameter(p.ParameterType, p.Name)).ToArray();
            Expression call = Expression.Call(typeof(Engine).GetMethod("Raise", BindingFlags.NonPublic | BindingFlags.Static),
                Expression.Constant(target), Expression.Constant(name), Expression.Constant(withResult),
                Expression.Constant(invoke.ReturnType, typeof(Type)),
                Expression.NewArrayInit(typeof(object), parameters.Select(p => Expression.Convert(p, typeof(object)))));
            if (invoke.ReturnType != typeof(void))
                call = Expression.Convert(call, invoke.ReturnType);
            return Expression.Lambda(delegateType, call, parameters).Compile();
        }

        static object Raise(string target, string name, bool withResult, Type returnType, object[] args)
        {
            var message = new Writer();
            message.Byte(withResult ? CallBackEventWithResult : CallBackEvent);
            message.Int(args.Length + 2);
            foreach (var arg in new object[] {target, name}.Concat(args))
                message.Put(arg);
            if (!withResult)
            {
                CallBack(message.ToArray());
                return null;
            }
            var reply = CallBackWithResult(message.ToArray());
            object value = null;
            if (reply != null)
            {
                var reader = new Reader(reply);
                reader.Byte();
                value = reader.Entries(reader.Int()).FirstOrDefault();
            }
            if (returnType == typeof(void))
                return null;
            return value == null ? Default(returnType) : Convert(value, returnType);
        }

        static object Default(Type type)
        {
            return type.IsValueType ? Activator.CreateInstance(type) : null;
        }

        static byte[] Reply(byte type, params object[] values)
        {
            var reply = new Writer();
            reply.Byte(type);
            reply.Int(values.Length);
            foreach (var value in values)
                reply.Put(value);
            return reply.ToArray();
        }

        // A call's result: a value, a value array, references, or a mixed array; by-ref values trail it.
        static byte[] Result(object value, List<object> byRefs = null, string cacheName = null)
        {
            byte type;
            object[] values;
            var array = value as Array;
            if (array != null && !Writer.IsValueArray(array))
            {
                values = array.Cast<object>().ToArray();
                // inner arrays go by value, so an array of arrays is a mixed array, not references
                type = values.All(v => v != null && !Writer.IsValue(v) && !(v is Array)) ? InstanceReferenceArray : MixedArray;
            }
            else if (array != null || Writer.IsValue(value))
            {
                type = array != null ? ArrayValue : Value;
                values = new[] {value};
            }
            else
            {
                type = InstanceReference;
                values = new object[] {Register(value), TypeName(value.GetType())};
            }
            var reply = new Writer();
            bool cached = cacheName != null && type != Value;
            // instanceReferenceWithCacheId 33, instanceReferenceArrayWithCacheId 34, mixedArrayWithCacheId 36, arrayWithCacheId 38
            reply.Byte(cached ? (type == InstanceReference ? (byte) 33 : type == InstanceReferenceArray ? (byte) 34
                : type == MixedArray ? (byte) 36 : (byte) 38) : type);
            reply.Int(values.Length);
            foreach (var v in values)
                reply.Put(v);
            if (cached)
            {
                reply.Int(-9);
                reply.Int(Add(cachedMethods, cacheName));
            }
            foreach (var v in byRefs ?? new List<object>())
                reply.Put(v);
            return reply.ToArray();
        }

        static MethodBase Bind(MethodBase[] candidates, object[] args)
        {
            MethodBase best = null;
            int bestCost = int.MaxValue;
            foreach (var candidate in candidates)
            {
                var parameters = candidate.GetParameters();
                if (parameters.Length != args.Length)
                    continue;
                int cost = 0;
                for (int i = 0; i < args.Length && cost >= 0; i++)
                {
                    int one = Cost(args[i], parameters[i].ParameterType);
                    cost = one < 0 ? -1 : cost + one;
                }
                if (cost >= 0 && cost < bestCost)
                {
                    best = candidate;
                    bestCost = cost;
                }
            }
            return best;
        }

        // How well an argument fits a parameter type: 0 exactly, more when it must be widened or converted, -1 not at all.
        static int Cost(object arg, Type parameter)
        {
            var byRef = arg as ByRefArg;
            if (parameter.IsByRef != (byRef != null))
                return -1;
            if (byRef != null)
            {
                // an out argument without a value carries its declared type as a typed null
                var element = parameter.GetElementType();
                var declared = byRef.Value as NullArg;
                if (declared != null && declared.Type != null)
                    return declared.Type == element ? 0 : element.IsAssignableFrom(declared.Type) ? 1 : -1;
                return byRef.Value == null || declared != null ? 0 : Cost(byRef.Value, element);
            }
            var type = Nullable.GetUnderlyingType(parameter) ?? parameter;
            bool nullable = !parameter.IsValueType || type != parameter;
            var typedNull = arg as NullArg;
            if (arg == null || typedNull != null)
            {
                if (!nullable)
                    return -1;
                if (typedNull == null)
                    return 1;
                if (typedNull.Type == null)
                    return parameter.Name == typedNull.Name || parameter.FullName == typedNull.Name ? 0 : 3;
                return parameter == typedNull.Type ? 0 : parameter.IsAssignableFrom(typedNull.Type) ? 1 : -1;
            }
            var enumArg = arg as EnumArg;
            if (enumArg != null)
                return !type.IsEnum ? -1 : type.FullName == enumArg.Name || type.Name == enumArg.ShortName ? 0 : 2;
            var delegateArg = arg as DelegateArg;
            if (delegateArg != null)
                return !typeof(Delegate).IsAssignableFrom(type) ? -1
                    : delegateArg.Type == null ? 1 : type.IsAssignableFrom(delegateArg.Type) ? 0 : -1;
            var argType = arg.GetType();
            if (type == argType)
                return 0;
            if (type.IsAssignableFrom(argType))
                return type == typeof(object) ? 3 : 1;
            if (Writer.IsNumber(argType) && Writer.IsNumber(type))
                return Writer.Rank(argType) < Writer.Rank(type) ? 2 : 4;
            var array = arg as Array;
            if (array != null && type.IsArray)
                return array.Cast<object>().All(e => Cost(e, type.GetElementType()) >= 0) ? 2 : -1;
            return -1;
        }

        static object[] Convert(object[] args, ParameterInfo[] parameters)
        {
            return args.Select((a, i) => Convert(a, parameters[i].ParameterType)).ToArray();
        }

        static object Convert(object arg, Type parameter)
        {
            if (arg is ByRefArg)
            {
                var value = ((ByRefArg) arg).Value;
                var element = parameter.GetElementType();
                return value == null || value is NullArg ? Default(element) : Convert(value, element);
            }
            if (arg == null || arg is NullArg)
                return null;
            var type = Nullable.GetUnderlyingType(parameter) ?? parameter;
            if (arg is EnumArg)
                return ((EnumArg) arg).ToEnum(type);
            if (arg is DelegateArg)
            {
                var handler = (DelegateArg) arg;
                return Handler(handler.Type ?? type, handler.Oid, "Invoke", handler.WithResult);
            }
            if (type.IsInstanceOfType(arg))
                return arg;
            var array = arg as Array;
            if (array != null && type.IsArray)
            {
                var converted = Array.CreateInstance(type.GetElementType(), array.Length);
                for (int i = 0; i < array.Length; i++)
                    converted.SetValue(Convert(array.GetValue(i), type.GetElementType()), i);
                return converted;
            }
            if (Writer.IsInteger(arg.GetType()) && Writer.IsInteger(type))
            {
                // Java's signed values reach the unsigned .NET types bit for bit
                long bits = arg is ulong ? unchecked((long) (ulong) arg) : System.Convert.ToInt64(arg);
                switch (Type.GetTypeCode(type))
                {
                    case TypeCode.Byte: return unchecked((byte) bits);
                    case TypeCode.SByte: return unchecked((sbyte) bits);
                    case TypeCode.Int16: return unchecked((short) bits);
                    case TypeCode.UInt16: return unchecked((ushort) bits);
                    case TypeCode.Int32: return unchecked((int) bits);
                    case TypeCode.UInt32: return unchecked((uint) bits);
                    case TypeCode.UInt64: return unchecked((ulong) bits);
                    default: return bits;
                }
            }
            return System.Convert.ChangeType(arg, type, CultureInfo.InvariantCulture);
        }

        // An NEnum whose type is resolved where it is used.
        class EnumArg
        {
            public string Name, ShortName, ValueName;
            public int Value;

            public object ToEnum(Type type)
            {
                return Enum.IsDefined(type, ValueName) ? Enum.Parse(type, ValueName) : Enum.ToObject(type, Value);
            }
        }

        class NullArg
        {
            public string Name;
            public Type Type;
        }

        class DelegateArg
        {
            public string Oid;
            public bool WithResult;
            public Type Type;
        }

        class ByRefArg
        {
            public object Value;
        }

        // Reads entries as BinaryStreamProtocol.getParam writes them.
        class Reader
        {
            readonly byte[] data;
            int position;

            public Reader(byte[] data)
            {
                this.data = data;
            }

            public bool More
            {
                get { return position < data.Length; }
            }

            public byte Byte()
            {
                return data[position++];
            }

            public int Int()
            {
                return (int) Number(4);
            }

            long Number(int size)
            {
                long value = 0;
                for (int i = 0; i < size; i++)
                    value = (value << 8) | data[position++];
                return size == 2 ? (short) value : size == 4 ? (int) value : value;
            }

            byte[] Bytes(int count)
            {
                var bytes = new byte[count];
                System.Array.Copy(data, position, bytes, 0, count);
                position += count;
                return bytes;
            }

            string Text(int count)
            {
                return Encoding.UTF8.GetString(Bytes(count));
            }

            public object[] Entries(int count)
            {
                var entries = new object[count];
                for (int i = 0; i < count; i++)
                    entries[i] = Entry();
                return entries;
            }

            public object Entry()
            {
                int length = Int();
                if (length == -8)
                {
                    byte code = Byte();
                    Int();
                    switch (code)
                    {
                        case 1: return Int();
                        case 2: return (short) Number(2);
                        case 3: return Number(8);
                        case 20: return new DateTime(Number(8));
                    }
                    throw new NotSupportedException("Known type " + code + " is not read here.");
                }
                string type = Text(length);
                int count = Int();
                if (type.StartsWith("["))
                    return Array(type, count);
                if (type == "instanceReferenceByRef")
                    return new ByRefArg {Value = Entry()};
                string text = Text(count);
                var invariant = CultureInfo.InvariantCulture;
                switch (type)
                {
                    case "0": return null;
                    case "java.lang.Double": return double.Parse(text, invariant);
                    case "java.lang.Float": return float.Parse(text, invariant);
                    case "java.lang.Boolean": return bool.Parse(text);
                    case "java.lang.Character": return text[0];
                    case "java.lang.Byte": return unchecked((byte) sbyte.Parse(text, invariant));
                    case "java.math.BigDecimal": return decimal.Parse(text, NumberStyles.Float, invariant);
                    case "sbyte": return sbyte.Parse(text, invariant);
                    case "uint": return uint.Parse(text, invariant);
                    case "ushort": return ushort.Parse(text, invariant);
                    case "instanceReference": return Lookup(text);
                    case "typeReference": return TypeAt(int.Parse(text));
                    case "typeSpecificNull": return new NullArg {Name = text, Type = ResolveType(text)};
                    case "typeSpecificRefNull": return new NullArg {Type = TypeAt(int.Parse(text))};
                }
                if (type.StartsWith("Enum::"))
                {
                    string name = type.Substring(6);
                    var parts = text.Split(new[] {"::"}, StringSplitOptions.None);
                    var value = new EnumArg {Name = name, ShortName = name.Substring(name.LastIndexOfAny(new[] {'.', '+'}) + 1),
                        ValueName = parts[0], Value = int.Parse(parts[1])};
                    // a Java enum (NEnum.fromJavaEnum) stands for the .NET enum of its short name
                    var enumType = ResolveType(name) ?? ResolveType(value.ShortName);
                    return enumType != null && enumType.IsEnum ? value.ToEnum(enumType) : value;
                }
                if (type.StartsWith("delegate"))
                {
                    string name = type.Substring(type.IndexOf("::") + 2);
                    var delegateType = type.Contains("Ref::") ? TypeAt(int.Parse(name)) : ResolveType(name);
                    return new DelegateArg {Oid = text, WithResult = type.StartsWith("delegateWithResult"),
                        Type = delegateType != null && !delegateType.ContainsGenericParameters ? delegateType : null};
                }
                return text;
            }

            // Java arrays: Byte[] as raw bytes, the others as one entry an element.
            object Array(string javaType, int count)
            {
                if (javaType == "[Ljava.lang.Byte;")
                    return Bytes(count);
                var elements = Entries(count);
                var elementType = javaType == "[I" ? typeof(int) : elements.Where(e => e != null).Select(e => e.GetType())
                    .Distinct().Count() == 1 && !elements.Contains(null) && Writer.IsValue(elements[0]) ? elements[0].GetType() : typeof(object);
                var array = System.Array.CreateInstance(elementType, count);
                System.Array.Copy(elements, array, count);
                return array;
            }
        }

        // Writes entries in the layout that parseByteStreamToResultMessage reads.
        class Writer
        {
            readonly MemoryStream stream = new MemoryStream();
            static readonly Type[] valueArrays = {typeof(string), typeof(int), typeof(bool), typeof(byte), typeof(char),
                typeof(double), typeof(float), typeof(long), typeof(sbyte), typeof(short), typeof(decimal), typeof(uint),
                typeof(ulong), typeof(ushort)};
            static readonly Type[] numbers = {typeof(byte), typeof(sbyte), typeof(short), typeof(ushort), typeof(char),
                typeof(int), typeof(uint), typeof(long), typeof(ulong), typeof(float), typeof(double), typeof(decimal)};

            public static bool IsValue(object value)
            {
                return value == null || value is string || value is decimal || value is Enum ||
                       value.GetType().IsPrimitive && !(value is IntPtr) && !(value is UIntPtr);
            }

            public static bool IsValueArray(Array array)
            {
                return array.Rank == 1 && valueArrays.Contains(array.GetType().GetElementType());
            }

            public static bool IsNumber(Type type)
            {
                return numbers.Contains(type);
            }

            public static bool IsInteger(Type type)
            {
                return Rank(type) >= 0 && Rank(type) < 9;
            }

            public static int Rank(Type type)
            {
                return System.Array.IndexOf(numbers, type);
            }

            public void Byte(byte value)
            {
                stream.WriteByte(value);
            }

            public void Int(int value)
            {
                Bytes(BitConverter.GetBytes(value).Reverse().ToArray());
            }

            void Bytes(byte[] bytes)
            {
                stream.Write(bytes, 0, bytes.Length);
            }

            void Known(byte code, byte[] data)
            {
                Int(-8);
                Byte(code);
                Int(data.Length);
                Bytes(data);
            }

            void Known(byte code, IFormattable value)
            {
                Known(code, Encoding.UTF8.GetBytes(value.ToString(null, CultureInfo.InvariantCulture)));
            }

            void Named(string type, string text)
            {
                var bytes = Encoding.UTF8.GetBytes(text);
                Named(type, bytes.Length);
                Bytes(bytes);
            }

            void Named(string type, int length)
            {
                var name = Encoding.UTF8.GetBytes(type);
                Int(name.Length);
                Bytes(name);
                Int(length);
            }

            static byte[] BigEndian(byte[] bytes)
            {
                return bytes.Reverse().ToArray();
            }

            // One entry: known types by code, enums and arrays by name, other objects as "oid^type".
            public void Put(object value)
            {
                if (value == null) Known(4, new byte[0]);
                else if (value is string) Known(19, Encoding.UTF8.GetBytes((string) value));
                else if (value is int) Known(6, BigEndian(BitConverter.GetBytes((int) value)));
                else if (value is bool) Known(7, new[] {(bool) value ? (byte) 1 : (byte) 0});
                else if (value is byte) Known(8, (byte) value);
                else if (value is char) Known(9, Encoding.UTF8.GetBytes(value.ToString()));
                else if (value is double) Known(10, BigEndian(BitConverter.GetBytes((double) value)));
                else if (value is float) Known(11, Encoding.UTF8.GetBytes(((float) value).ToString("R", CultureInfo.InvariantCulture)));
                else if (value is long) Known(12, BigEndian(BitConverter.GetBytes((long) value)));
                else if (value is sbyte) Known(13, (sbyte) value);
                else if (value is decimal) Known(14, (decimal) value);
                else if (value is short) Known(15, BigEndian(BitConverter.GetBytes((short) value)));
                else if (value is uint) Known(16, (uint) value);
                else if (value is ulong) Known(17, (ulong) value);
                else if (value is ushort) Known(18, (ushort) value);
                else if (value is Enum)
                    Named("Enum::" + TypeName(value.GetType()), value + "::" +
                        unchecked((int) System.Convert.ToInt64(value)));
                else if (value is Array)
                {
                    var array = (Array) value;
                    var element = array.GetType().GetElementType();
                    Named("Array::" + (IsValueArray(array) ? element.Name : "Object") + "[]", array.Length);
                    if (value is byte[]) Bytes((byte[]) value);
                    else if (value is sbyte[]) Bytes(((sbyte[]) value).Select(b => unchecked((byte) b)).ToArray());
                    else
                        foreach (var item in array)
                            Put(item);
                }
                else Known(5, Encoding.UTF8.GetBytes(Register(value) + "^" + TypeName(value.GetType())));
            }

            public byte[] ToArray()
            {
                return stream.ToArray();
            }
        }
    }
}
